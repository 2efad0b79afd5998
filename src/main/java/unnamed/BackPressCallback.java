/*
 * Activity back-press callback, enabled from construction, that checks MainActivity's fullscreen
 * view first and then its WebView history.
 */
package unnamed;

import androidx.activity.OnBackPressedCallback;

import com.zenvarix.app.MainActivity;

/** Back leaves fullscreen video first, then goes back in the page history, then leaves. */
public final class BackPressCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public BackPressCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        // A non-null customView means fullscreen video is showing, and the chrome client hides it.
        if (activity.customView != null) {
            activity.getChromeClient().onHideCustomView();
        } else if (activity.webView.canGoBack()) {
            activity.webView.goBack();
        } else {
            // Disabled for one dispatch, so back does what it would do without this callback.
            setEnabled(false);
            activity.getOnBackPressedDispatcher().onBackPressed();
            // Re-enabled at once so the next press is handled here again; without this, page
            // history would no longer be reachable with back.
            setEnabled(true);
        }
    }
}
