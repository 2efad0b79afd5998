/*
 * Pool job for one HTTP download. FileDownloader.runDownload does the transfer and reports through
 * the notifier, and the FallbackAction runs afterwards.
 */
package unnamed;

import android.content.Context;

/** Runs one HTTP download on the pool, then its end action whatever the outcome. */
public final class DownloadTask implements Runnable {
    public final Context context;
    public final int id;
    public final DownloadRequest request;
    public final DownloadNotifier notifier;
    public final FallbackAction action;

    public DownloadTask(Context context, int id, DownloadRequest request, DownloadNotifier notifier,
            FallbackAction action) {
        this.context = context;
        this.id = id;
        this.request = request;
        this.notifier = notifier;
        this.action = action;
    }

    @Override
    public void run() {
        try {
            FileDownloader.runDownload(context, id, request, notifier);
        } finally {
            // In finally so the end action runs even if runDownload throws; otherwise the
            // service's download counter would never drop and the service would never stop.
            action.run();
        }
    }
}
