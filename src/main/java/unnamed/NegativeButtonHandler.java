/*
 * Marker interface; it declares no callback methods.
 */
package unnamed;

public interface NegativeButtonHandler {}
