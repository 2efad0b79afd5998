/*
 * Adds or removes a back callback on the platform dispatcher as the handler is enabled or
 * disabled, always at the priority fixed when it is built. The callback type is chosen once, with
 * a separate one for API 33.
 */
package unnamed;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public final class PredictiveBackHandler extends BackHandlerBase {
    public final OnBackInvokedCallback callback;
    public final OnBackInvokedDispatcher dispatcher;
    /**
     * Tracks whether the callback is currently added, so setEnabled neither registers it twice nor
     * unregisters one that was never added.
     */
    public boolean registered;
    public final int priority;

    public PredictiveBackHandler(OnBackInvokedDispatcher onBackInvokedDispatcher, int priority) {
        this.dispatcher = onBackInvokedDispatcher;
        this.priority = priority;
        this.callback = Build.VERSION.SDK_INT == 33 ? new BackCallbackApi33(this) : new BackCallbackDefault(this);
    }

    @Override
    public final void setEnabled(boolean enable) {
        if (enable) {
            if (this.registered) {
                return;
            }
            this.dispatcher.registerOnBackInvokedCallback(this.priority, this.callback);
            this.registered = true;
            return;
        }
        if (this.registered) {
            this.dispatcher.unregisterOnBackInvokedCallback(this.callback);
            this.registered = false;
        }
    }
}
