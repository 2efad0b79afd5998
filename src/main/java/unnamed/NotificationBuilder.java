/*
 * Lets callers set notification parts as plain fields, then applies them all in build() through
 * the NotificationCompat setters before the base build runs. The inner Notification only holds the
 * small icon and the extra flags.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * A NotificationCompat.Builder filled through fields: build() hands them on, then adds the flags
 * set with setFlags. The small icon is read from {@code notification.icon}.
 */
public final class NotificationBuilder extends NotificationCompat.Builder {
    public final Notification notification = new Notification();
    public CharSequence title;
    public CharSequence contentText;
    /**
     * The default of 0 equals NotificationCompat.PRIORITY_DEFAULT.
     */
    public int priority;
    public PendingIntent contentIntent;
    public boolean autoCancel;
    public int progressMax;
    public int progress;
    public boolean progressIndeterminate;

    public NotificationBuilder(Context context, String channelId) {
        super(context, channelId);
    }

    public static CharSequence limitLength(CharSequence text) {
        return limitCharSequenceLength(text);
    }

    public void setFlags(int flags) {
        notification.flags |= flags;
    }

    @Override
    public Notification build() {
        setSmallIcon(notification.icon);
        setContentTitle(title);
        setContentText(contentText);
        setPriority(priority);
        setContentIntent(contentIntent);
        setAutoCancel(autoCancel);
        // With progressMax 0 and not indeterminate, no bar is shown; this is the case for the
        // result notifications.
        setProgress(progressMax, progress, progressIndeterminate);
        Notification built = super.build();
        built.flags |= notification.flags;
        return built;
    }
}
