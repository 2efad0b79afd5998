/*
 * Gets NotificationManagerCompat once in the constructor, so each DownloadNotifier holds its own
 * wrapper around the system service.
 */
package unnamed;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/** Holds the notification manager a DownloadNotifier posts to and cancels from. */
public final class NotificationManagerWrapper {
    public final NotificationManagerCompat manager;

    public NotificationManagerWrapper(Context context) {
        this.manager = NotificationManagerCompat.from(context);
    }
}
