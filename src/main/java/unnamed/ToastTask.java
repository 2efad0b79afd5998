/*
 * A Runnable so it can be posted. Toast.show needs a thread with a Looper, so running it directly
 * on a pool thread would throw.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

/** Shows a short toast; posted to the main thread. */
public final class ToastTask implements Runnable {
    public final Context context;
    public final String message;

    public ToastTask(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
