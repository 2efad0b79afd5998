/*
 * Builds and posts every notification of one download through NotificationManagerCompat, always
 * under the download's id. Progress notifications come from builder() on the downloads channel;
 * they are ongoing and carry a Cancel action aimed at DownloadService. complete and fail use the
 * results channel, are auto-cancelled, and replace the progress notification because they share
 * its id. Every PendingIntent uses the id as its request code with FLAG_UPDATE_CURRENT. That keeps
 * the actions of different downloads apart, while reposting for the same download refreshes the
 * extras.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenvarix.app.DownloadService;

/**
 * Progress, done and failure notifications of one download, all under the download's id, so a
 * result replaces the progress notification.
 */
public final class DownloadNotifier {
    public final Context context;
    public final int id;
    public final NotificationManagerWrapper notificationManager;

    public DownloadNotifier(Context context, int id) {
        this.context = context;
        this.id = id;
        this.notificationManager = new NotificationManagerWrapper(context);
    }

    /** A progress notification for the file, with a Cancel action sending DOWNLOAD_CANCEL. */
    public NotificationBuilder builder(String name) {
        NotificationBuilder builder = new NotificationBuilder(context, "ZenvaRix_downloads");
        builder.notification.icon = android.R.drawable.stat_sys_download;
        builder.title = NotificationBuilder.limitLength(name);
        // NotificationBuilder.build ORs this flag into the built notification, so the user cannot
        // swipe away a progress notification.
        builder.setFlags(Notification.FLAG_ONGOING_EVENT);
        Intent cancel = new Intent(context, DownloadService.class)
                .setAction("com.zenvarix.app.action.DOWNLOAD_CANCEL")
                .putExtra("download_id", id);
        // Using id as the request code keeps each download's cancel PendingIntent distinct.
        // PendingIntent matching ignores extras, so intents that differ only in download_id would
        // otherwise collapse into one.
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel",
                PendingIntent.getService(context, id, cancel,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return builder;
    }

    public void show(Notification notification) {
        notificationManager.manager.notify(id, notification);
    }

    /** A total of 0 or less (unknown) shows an indeterminate bar and the bytes so far. */
    public void progress(String name, long received, long total) {
        NotificationBuilder builder = builder(name);
        if (total > 0L) {
            builder.progressMax = 100;
            // Integer percentage: for example, 1,500,000 of 6,000,000 bytes gives 150,000,000 /
            // 6,000,000 = 25.
            builder.progress = (int) (received * 100L / total);
            builder.contentText = FileDownloader.formatBytes(received) + " / "
                    + FileDownloader.formatBytes(total);
        } else {
            // With an unknown total, the bar animates and the text leaves out the " / total" part.
            builder.progressIndeterminate = true;
            builder.contentText = FileDownloader.formatBytes(received);
        }
        show(builder.build());
    }

    /** Tapping the finished download opens the saved file. */
    public void complete(DownloadSink sink, long size) {
        NotificationBuilder builder = new NotificationBuilder(context, "ZenvaRix_download_results");
        builder.notification.icon = android.R.drawable.stat_sys_download_done;
        builder.title = NotificationBuilder.limitLength(sink.name);
        builder.contentText = "Download complete · " + FileDownloader.formatBytes(size);
        // FLAG_GRANT_READ_URI_PERMISSION lets the viewing app read the MediaStore uri. NEW_TASK is
        // set because the context need not be an activity.
        Intent open = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(sink.uri, sink.mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.contentIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.autoCancel = true;
        show(builder.build());
    }

    /** With the request (HTTP downloads), a Retry action starts the service on it again. */
    public void fail(String name, String message, DownloadRequest request) {
        NotificationBuilder builder = new NotificationBuilder(context, "ZenvaRix_download_results");
        builder.notification.icon = android.R.drawable.stat_notify_error;
        builder.title = NotificationBuilder.limitLength(name);
        builder.contentText = NotificationBuilder.limitLength(message);
        builder.autoCancel = true;
        // A null request leaves the failure notification without any action.
        if (request != null) {
            // getForegroundService is used because the retry intent starts DownloadService, which
            // must then move itself to the foreground.
            builder.addAction(android.R.drawable.stat_sys_download, "Retry",
                    PendingIntent.getForegroundService(context, id,
                            request.createServiceIntent(context),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        show(builder.build());
    }
}
