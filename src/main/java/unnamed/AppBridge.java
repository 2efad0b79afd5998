/*
 * JavaScript interface that passes a file the page resolved to MainActivity.startHostedDownload.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import com.zenvarix.app.MainActivity;

/** "AndroidBridge": the page hands over a file it resolved, to be downloaded natively. */
public final class AppBridge {
    public final MainActivity activity;

    public AppBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void startHostedDownload(String url, String filename, String sourceUrl) {
        // Posted to the UI thread because bridge methods run on a WebView background thread.
        activity.runOnUiThread(() -> activity.startHostedDownload(url, filename, sourceUrl));
    }
}
