/*
 * Stateless, so one instance can serve any number of downloads.
 */
package unnamed;

/** The in-process path's end-of-download action: there is no service to stop and no count. */
public final class ServiceFallbackAction implements FallbackAction {
    @Override
    public void run() {
    }
}
