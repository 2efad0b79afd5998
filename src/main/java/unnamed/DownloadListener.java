/*
 * Ties the end of a download to DownloadService's shared counter.
 */
package unnamed;

import com.zenvarix.app.DownloadService;

/** The service's end-of-download action: uncounts the download and stops an idle service. */
public final class DownloadListener implements FallbackAction {
    public final DownloadService service;

    public DownloadListener(DownloadService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The decrement comes before stopIfIdle, so the idle check already counts this download as
        // finished.
        service.activeDownloads.decrementAndGet();
        service.stopIfIdle();
    }
}
