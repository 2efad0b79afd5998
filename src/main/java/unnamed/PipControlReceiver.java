/*
 * Receives picture-in-picture remote actions, reads their control type, and turns each one into a
 * one-line script run against MainActivity.VIDEO_REF in the WebView. Unknown or missing controls
 * return before anything runs.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvarix.app.MainActivity;

/** Drives the page's PiP video from the picture-in-picture controls. */
public final class PipControlReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public PipControlReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String control = intent.getStringExtra(MainActivity.EXTRA_CONTROL_TYPE);
        String action;
        if ("rewind".equals(control)) {
            // Rewind stops at 0: from 6 s it goes to 0, not -4. Fast-forward simply adds 10 s.
            action = "v.currentTime = Math.max(0, v.currentTime - 10);";
        } else if ("fast_forward".equals(control)) {
            action = "v.currentTime = v.currentTime + 10;";
        } else if ("play".equals(control)) {
            action = "v.play();";
        } else if ("pause".equals(control)) {
            action = "v.pause();";
        } else {
            return;
        }
        activity.webView.evaluateJavascript(
                "(function () { var v = " + MainActivity.VIDEO_REF + "; if (v) { " + action + " } })();", null);
        // The play/pause button shows the other control once the video changed state.
        if ("play".equals(control) || "pause".equals(control)) {
            activity.updatePiPActionControls("play".equals(control));
        }
    }
}
