/*
 * Page-file bridge that turns each JavaScript call into a FileDownloader step, keyed by the page's
 * key. Begin chooses the target folder from the current page URL. Chunks arrive as Base64 text and
 * are decoded to bytes. End or fail then closes the download.
 */
package unnamed;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.zenvarix.app.MainActivity;

/**
 * "AndroidDownloader": DOWNLOAD_JS streams a page-made (blob:/data:) file through these calls.
 * JavaScript calls arrive on a background thread, so the page URL is read from currentUrl.
 */
public final class DownloadBridge {
    public final MainActivity activity;

    public DownloadBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public boolean blobBegin(String key, String name, String mime, long size) {
        String folder = activity.pickFolder(activity.getCurrentUrl(), null);
        return FileDownloader.beginDownload(activity.getApplicationContext(), key, name, mime, size, folder);
    }

    @JavascriptInterface
    public boolean blobChunk(String key, String base64) {
        // Base64.DEFAULT accepts line breaks in the text; malformed input throws
        // IllegalArgumentException before any bytes are written.
        return FileDownloader.writeChunk(key, Base64.decode(base64, Base64.DEFAULT));
    }

    @JavascriptInterface
    public void blobEnd(String key) {
        FileDownloader.finishDownload(activity.getApplicationContext(), key);
    }

    @JavascriptInterface
    public void blobFail(String key, String message) {
        FileDownloader.failDownload(key, message);
    }
}
