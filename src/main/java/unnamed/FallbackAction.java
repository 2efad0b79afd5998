/*
 * Implemented by DownloadListener and by the no-op ServiceFallbackAction.
 */
package unnamed;

/** What enqueueDownload runs when a download has ended, however it ended. */
public interface FallbackAction {
    void run();
}
