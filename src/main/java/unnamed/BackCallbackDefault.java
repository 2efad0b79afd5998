/*
 * An OnBackInvokedCallback built around a PredictiveBackHandler; a system back dispatch that
 * reaches it returns without any effect.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

public final class BackCallbackDefault implements OnBackInvokedCallback {
    public final PredictiveBackHandler handler;

    public BackCallbackDefault(PredictiveBackHandler handler) {
        this.handler = handler;
    }

    /**
     * PredictiveBackHandler has no back action, so there is nothing to run.
     */
    @Override
    public void onBackInvoked() {}
}
