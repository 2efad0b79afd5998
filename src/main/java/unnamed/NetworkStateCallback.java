/*
 * Connectivity callback that acts only while MainActivity reports that its offline page is
 * showing.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

import com.zenvarix.app.MainActivity;

/** Reopens the last page when a network comes back while the offline page is shown. */
public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public NetworkStateCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAvailable(Network network) {
        if (activity.isOfflineErrorShown()) {
            // onAvailable runs on a ConnectivityManager thread, so the reload is posted to the UI
            // thread, where WebView calls belong.
            activity.runOnUiThread(activity::reloadLastPage);
        }
    }
}
