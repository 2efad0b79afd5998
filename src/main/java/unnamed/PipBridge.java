/*
 * Gives the page two calls, each reposted to the UI thread because JavaScript interface methods
 * run on a WebView background thread. One enters picture-in-picture, and the other passes the
 * current play state to MainActivity.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import com.zenvarix.app.MainActivity;

/** "AndroidPiP": the page enters picture-in-picture and reports its play state. */
public final class PipBridge {
    public final MainActivity activity;

    public PipBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void enterPip() {
        activity.runOnUiThread(() -> activity.enterPip(true));
    }

    @JavascriptInterface
    public void updatePiPActionControls(boolean isPlaying) {
        activity.runOnUiThread(() -> activity.updatePiPActionControls(isPlaying));
    }
}
