/*
 * Passes the page's scroll-up state straight to MainActivity.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import com.zenvarix.app.MainActivity;

/** "AndroidScroll": SCROLL_JS reports whether the page can scroll up. */
public final class ScrollBridge {
    public final MainActivity activity;

    public ScrollBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void setCanScrollUp(boolean canScrollUp) {
        // Runs on the JavaScript bridge thread, not the UI thread, since nothing reposts the call.
        activity.setPageCanScrollUp(canScrollUp);
    }
}
