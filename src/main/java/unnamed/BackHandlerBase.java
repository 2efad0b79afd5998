/*
 * Abstract base for back handlers that can be switched on and off.
 */
package unnamed;

public abstract class BackHandlerBase {
    public abstract void setEnabled(boolean enable);
}
