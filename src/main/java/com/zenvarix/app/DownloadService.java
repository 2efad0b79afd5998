/*
 * Runs file downloads as a foreground Android service and stops itself once no download it counted
 * is still active. onStartCommand records each start id, then dispatches on the intent action.
 * DOWNLOAD_START posts the foreground notification, builds a DownloadRequest from the intent
 * extras, and hands it to FileDownloader with a listener that receives this service.
 * DOWNLOAD_CANCEL marks an id as cancelled. Every other path ends in stopIfIdle.
 */
package com.zenvarix.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicInteger;

import unnamed.DownloadListener;
import unnamed.DownloadRequest;
import unnamed.FileDownloader;
import unnamed.NotificationBuilder;

public final class DownloadService extends Service {

    public final AtomicInteger activeDownloads = new AtomicInteger(0);
    /**
     * Holds the newest start id, so stopSelf(int) stops the service only if no later start command
     * has arrived since.
     */
    public final AtomicInteger lastStartId = new AtomicInteger(0);

    public final void stopIfIdle() {
        if (activeDownloads.get() == 0) {
            stopSelf(lastStartId.get());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service can only be started through intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is stored before any branch so that every early stopIfIdle uses this call's id.
        lastStartId.set(startId);
        if (intent == null) {
            stopIfIdle();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (action == null) {
            stopIfIdle();
            return START_NOT_STICKY;
        }

        switch (action) {
            case "com.zenvarix.app.action.DOWNLOAD_START" -> {
                var appCtx = getApplicationContext();
                // The channels must exist before the notification below is posted on the
                // "ZenvaRix_download_service" channel.
                FileDownloader.createNotificationChannels(appCtx);
                PendingIntent pi = PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationBuilder builder = new NotificationBuilder(
                        this, "ZenvaRix_download_service");
                builder.notification.icon = android.R.drawable.stat_sys_download;
                builder.title = NotificationBuilder.limitLength("ZenvaRix");
                builder.contentText = NotificationBuilder.limitLength("Downloading files…");
                builder.setFlags(Notification.FLAG_ONGOING_EVENT);
                builder.priority = Notification.PRIORITY_MIN;
                builder.contentIntent = pi;
                builder.autoCancel = true;
                // The service goes to the foreground before the url is checked, so a start without
                // a url still raises notification 2000 before stopping.
                startForeground(2000, builder.build(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                String url = intent.getStringExtra("url");
                DownloadRequest request;
                if (url == null) {
                    request = null;
                } else {
                    // A missing folder falls back to "ZenvaRix"; the other extras may stay null
                    // inside the request.
                    String folder = intent.getStringExtra("folder");
                    request = new DownloadRequest(url, intent.getStringExtra("user_agent"),
                            intent.getStringExtra("content_disposition"), intent.getStringExtra("mime_type"),
                            intent.getStringExtra("referer"),
                            folder == null ? "ZenvaRix" : folder);
                }
                if (request == null) {
                    stopIfIdle();
                    return START_NOT_STICKY;
                }
                // The count rises before enqueueing, so a stopIfIdle from another command cannot
                // stop the service while this download is queued.
                activeDownloads.incrementAndGet();
                DownloadListener listener = new DownloadListener(this);
                FileDownloader.enqueueDownload(appCtx, request, listener);
            }
            case "com.zenvarix.app.action.DOWNLOAD_CANCEL" -> {
                int downloadId = intent.getIntExtra("download_id", -1);
                // Ids below 3000 are ignored, including the -1 returned when the extra is absent,
                // so no cancel happens for them.
                if (downloadId >= 3000) {
                    FileDownloader.cancelledIds.add(downloadId);
                    // A page-made download is dropped now, through writeChunk's cancel check, since
                    // its page may send no further chunk.
                    FileDownloader.downloads.forEach((key, active) -> {
                        if (active.id == downloadId) FileDownloader.writeChunk(key, new byte[0]);
                    });
                }
                // Cancelling does not lower activeDownloads here, so the service stays up while
                // any counted download remains.
                stopIfIdle();
            }
            default -> stopIfIdle();
        }
        return START_NOT_STICKY;
    }

}
