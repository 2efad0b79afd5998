/*
 * An OnBackInvokedCallback that keeps a PredictiveBackHandler reference and does nothing when the
 * system dispatches back to it.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

public final class BackCallbackApi33 implements OnBackInvokedCallback {
    public final PredictiveBackHandler handler;

    public BackCallbackApi33(PredictiveBackHandler handler) {
        this.handler = handler;
    }

    /**
     * PredictiveBackHandler has no back action, so there is nothing to run.
     */
    @Override
    public void onBackInvoked() {}
}
