/*
 * Saves downloads into the public Downloads folder through MediaStore along two paths that share
 * the notification id counter, the cancelled-id set and the toast handler. In the chunked path,
 * beginDownload creates the pending file and stores an ActiveDownload under a caller key,
 * writeChunk appends bytes to it, and finishDownload or failDownload removes it and either keeps
 * or discards the file. In the HTTP path, startDownloadService hands the request to a foreground
 * service, or enqueueDownload queues a DownloadTask on a three-thread pool. runDownload opens the
 * link through openConnection, which follows redirects by hand, then settles the MIME type and
 * file name from the response and streams the body into a MediaStore file. In both paths, an id
 * found in cancelledIds makes the running download discard its sink and remove its notification
 * instead of reporting a failure.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.zenvarix.app.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Saves downloads into the public Downloads folder through MediaStore, either fed in chunks
 * by the page or fetched over HTTP(S), and shows their progress in notifications.
 */
public abstract class FileDownloader {

    /**
     * Starts the foreground download service for the request, or runs the download
     * in-process if the service can't be started.
     */
    public static void startDownloadService(MainActivity ma, DownloadRequest job) {
        // Everything below uses the application context, so nothing started here keeps a reference
        // to the activity.
        Context context = ma.getApplicationContext();
        // Runs before the service starts, so the channels its notifications post to already exist;
        // creating an existing channel again does not fail.
        createNotificationChannels(context);

        Intent intent = job.createServiceIntent(context);

        ComponentName component = null;
        try {
            // startForegroundService returns null when no matching service is found, and it can
            // throw when the platform refuses a foreground start; both cases leave component null.
            component = context.startForegroundService(intent);
        } catch (Exception ignored) {
            // handled below through the null component
        }
        // A null component sends the same request down the in-process path with a
        // ServiceFallbackAction instead of the service.
        if (component == null) {
            // Could not start the foreground service — run in-process instead.
            enqueueDownload(context, job, new ServiceFallbackAction());
        }
    }

    /** Ids of downloads the user asked to cancel. */
    public static final ConcurrentHashMap.KeySetView<Integer, Boolean> cancelledIds =
            ConcurrentHashMap.newKeySet();

    /**
     * Notification ids start at 3000, and each enqueueDownload or beginDownload call takes the
     * next one; these ids are also what cancelledIds holds.
     */
    public static final AtomicInteger idCounter = new AtomicInteger(3000);
    /**
     * Downloads run on pool threads, so toasts are posted to the main looper through this handler.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Downloads fed in chunks, by key. */
    public static final ConcurrentHashMap<String, ActiveDownload> downloads =
            new ConcurrentHashMap<>();

    /**
     * Fixed at three threads, so at most three queued HTTP downloads run at once and further tasks
     * wait in the pool's queue.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Runs the download on the background thread pool.
     *
     * @return the id of the progress notification
     */
    public static int enqueueDownload(Context ctx, DownloadRequest req, FallbackAction action) {
        int id = idCounter.getAndIncrement();
        DownloadNotifier notifier = new DownloadNotifier(ctx, id);
        String url = req.url;
        String providedName = req.contentDisposition;
        String mimeType = req.mimeType;
        // The name here comes from the request alone, because no response has arrived yet;
        // runDownload works the name out again from the server headers. A null MIME type is
        // treated as application/octet-stream.
        NotificationBuilder builder = notifier.builder(
                resolveFileName(url, providedName, mimeType == null ? "application/octet-stream" : mimeType));
        builder.contentText = NotificationBuilder.limitLength("Starting…");
        builder.progressMax = 0;
        builder.progress = 0;
        // The progress bar is indeterminate because the size is unknown until the response
        // arrives.
        builder.progressIndeterminate = true;
        Notification notification = builder.build();
        notifier.show(notification);
        // Returns as soon as the task is queued; the id lets the caller match the notification and
        // cancel it later.
        executor.execute(new DownloadTask(ctx, id, req, notifier, action));
        return id;
    }

    public static void failDownload(String key, String message) {
        // Removing the key first means any later writeChunk for it returns false. An unknown key
        // does nothing, so a repeated failure for the same key is ignored.
        ActiveDownload active = downloads.remove(key);
        if (active != null) {
            active.sink.discard();
            active.notifier.fail(active.fileName, message, null);
            cancelledIds.remove(active.id);
        }
    }

    /**
     * Returns false when the key is unknown, the download was cancelled or the write failed; in
     * every false case the entry is no longer in downloads, so the sender should stop.
     */
    public static boolean writeChunk(String key, byte[] chunk) {
        ActiveDownload active = downloads.get(key);
        if (active == null)
            return false;
        DownloadNotifier notifier = active.notifier;
        DownloadSink sink = active.sink;
        int id = active.id;
        // Cancellation is checked before each write, so no bytes reach the file after the id is
        // cancelled. The notification is removed rather than turned into a failure.
        if (cancelledIds.contains(id)) {
            downloads.remove(key);
            sink.discard();
            notifier.notificationManager.manager.cancel(null, notifier.id);
            cancelledIds.remove(id);
            return false;
        }
        try {
            sink.stream.write(chunk);
            // received is what finishDownload compares with totalSize to decide whether the file
            // is complete.
            active.received += chunk.length;
            long now = SystemClock.elapsedRealtime();
            // Progress updates are throttled to one every 500 ms. For example, 64 KB chunks
            // arriving every 100 ms refresh the notification about once every five chunks.
            if (now - active.lastUpdate >= 500L) {
                active.lastUpdate = now;
                notifier.progress(active.fileName, active.received, active.totalSize);
            }
            return true;
        } catch (Exception e) {
            // Any write error goes through failDownload, which also removes the key and shows the
            // failure.
            failDownload(key, errorMessage(e));
            return false;
        }
    }

    /** Creates the target file for a download whose data arrives through {@link #writeChunk}. */
    public static boolean beginDownload(Context ctx, String key, String name, String mimeType,
            long totalSize, String subdir) {
        // Channels are created here because this may be the first notification the app shows.
        createNotificationChannels(ctx);
        int id = idCounter.getAndIncrement();
        DownloadNotifier notifier = new DownloadNotifier(ctx, id);
        // A blank MIME type is treated like a missing one and becomes application/octet-stream.
        // Parameters such as ";charset=utf-8" are dropped, as runDownload does, so the type names
        // its extension.
        if (StringUtils.isBlank(mimeType)) {
            mimeType = null;
        } else {
            mimeType = StringUtils.trim(StringUtils.stripParams(mimeType)).toString();
        }
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        // getExtensionFromMimeType returns null for a type it doesn't know, and then no extension
        // is added.
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        String fileName;
        if (StringUtils.isBlank(name)) {
            // For example, a blank name with application/pdf gives ZenvaRix_<millis>.pdf.
            fileName = sanitizeFileName("ZenvaRix_" + System.currentTimeMillis()
                    + (ext != null ? "." + ext : ""));
        } else {
            // The MIME extension is appended only when the name has no '.'.
            fileName = sanitizeFileName(name.indexOf('.') < 0 && ext != null
                    ? name + "." + ext : name);
        }
        try {
            DownloadSink sink = createDownloadFile(ctx, subdir, fileName, mimeType);
            String savedName = sink.name;
            // From here on, writeChunk and finishDownload find this download by the caller's key.
            downloads.put(key, new ActiveDownload(id, savedName, totalSize, sink, notifier));
            notifier.progress(savedName, 0L, totalSize);
            return true;
        } catch (Exception e) {
            String msg = errorMessage(e);
            // When creating the file fails, nothing is stored under the key, so writeChunk for it
            // returns false.
            notifier.fail(fileName, msg, null);
            showToast(ctx, "Download failed: " + msg);
            return false;
        }
    }

    public static void finishDownload(Context ctx, String key) {
        // Removed before any checks, so every exit path below leaves the key unregistered.
        ActiveDownload active = downloads.remove(key);
        if (active != null) {
            try {
                int id = active.id;
                DownloadSink sink = active.sink;
                if (cancelledIds.contains(id)) {
                    throw new CancelledException();
                }
                long total = active.totalSize;
                // A totalSize of 0 or less means the size is unknown and the check is skipped.
                // Otherwise any mismatch fails: for a total of 1000, both 900 and 1100 received
                // bytes are rejected.
                if (total > 0L && active.received != total) {
                    throw new DownloadException("The file was not fully received");
                }
                // The stream is closed before clearPending, so the pending state is cleared only
                // after every byte is flushed.
                sink.stream.close();
                sink.finisher.clearPending();
                active.notifier.complete(sink, active.received);
                showToast(ctx, "Saved: " + active.fileName);
            } catch (CancelledException ce) {
                active.sink.discard();
                DownloadNotifier notifier = active.notifier;
                notifier.notificationManager.manager.cancel(null, notifier.id);
            } catch (Exception e) {
                active.sink.discard();
                String msg = errorMessage(e);
                active.notifier.fail(active.fileName, msg, null);
                showToast(ctx, "Download failed: " + msg);
            } finally {
                // The id is cleared on success, failure and cancellation alike, so the set does
                // not keep finished ids.
                cancelledIds.remove(active.id);
            }
        }
    }

    public static DownloadSink createDownloadFile(Context context, String subdir,
            String name, String mime) throws IOException {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        // These keys are the string values of MediaStore's display name, MIME type, relative path
        // and pending columns. With is_pending set to 1, the entry stays hidden from other apps
        // until the flag is cleared.
        values.put("_display_name", name);
        values.put("mime_type", mime);
        // For example, a subdir of "Videos" places the file under Download/Videos.
        values.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/" + subdir);
        values.put("is_pending", 1);
        Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the provider refuses the row, and that is reported as an
        // IOException.
        if (uri == null) {
            throw new IOException("Couldn't create the file in Downloads");
        }
        OutputStream stream;
        try {
            stream = cr.openOutputStream(uri);
        } catch (Exception e) {
            // The row inserted above is deleted so a failed open leaves no empty pending entry
            // behind, and then the original exception is rethrown.
            cr.delete(uri, null, null);

            throw e;
        }
        if (stream == null) {
            cr.delete(uri, null, null);
            throw new IOException("Couldn't open the file for writing");
        }
        // The sink owns the open stream: the caller must close it and clear the pending flag on
        // success, or discard the sink on failure.
        return new DownloadSink(name, mime, uri, stream, new PendingFlagUpdater(cr, uri));
    }

    public static void runDownload(Context ctx, int notificationId,
            DownloadRequest req, DownloadNotifier notifier) {
        // Computed before connecting, so a failure notification still has a name if the connection
        // itself fails.
        String fileName = resolveFileName(req.url, req.contentDisposition,
                req.mimeType != null ? req.mimeType : "application/octet-stream");
        DownloadSink sink = null;
        HttpURLConnection connection = null;
        try {
            OpenedConnection opened = openConnection(req);
            connection = opened.connection;
            String contentType = connection.getContentType();
            // Both types are reduced to their lowercase bare form, for example "Text/HTML;
            // charset=UTF-8" becomes "text/html".
            String serverMime = contentType != null
                    ? StringUtils.trim(StringUtils.stripParams(contentType)).toString().toLowerCase(Locale.ROOT)
                    : null;
            String requestMime = req.mimeType != null
                    ? StringUtils.trim(StringUtils.stripParams(req.mimeType)).toString().toLowerCase(Locale.ROOT)
                    : null;
            String disposition = connection.getHeaderField("Content-Disposition");
            // The name source is, in order: the request's own Content-Disposition, the first
            // redirect hop that sent one, then the final response's header.
            String providedName = req.contentDisposition;
            if (providedName == null) {
                providedName = opened.suggestedName;
                if (providedName == null) {
                    providedName = disposition;
                }
            }
            boolean isAttachment = disposition != null && StringUtils.containsIgnoreCase(disposition, "attachment", true);
            // For example, a server type of text/html for a request that expected application/pdf,
            // with no attachment disposition, is refused. A request that itself asked for
            // text/html is allowed through.
            if ("text/html".equalsIgnoreCase(serverMime) && !"text/html".equalsIgnoreCase(requestMime) && !isAttachment) {
                throw new DownloadException("The server sent a web page instead of the file. The link may have expired.");
            }
            String finalMime = pickMimeType(serverMime, requestMime);
            // Uses the final URL after redirects, so a guessed name comes from the path that
            // actually served the file.
            fileName = resolveFileName(connection.getURL().toString(), providedName, finalMime);
            // This is -1 when the server sends no length; the progress calls and the completeness
            // check below receive that value.
            long contentLength = connection.getContentLengthLong();
            String contentEncoding = connection.getContentEncoding();
            // A non-identity encoding disables the short-body check below, even though the request
            // asked for identity.
            boolean isCompressed = contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
            // fileName now takes the sink's name, which the progress, toast and failure messages
            // use.
            sink = createDownloadFile(ctx, req.parentFolder, fileName, finalMime);
            fileName = sink.name;
            long received = 0L;
            long lastUpdate = 0L;
            notifier.progress(fileName, 0L, contentLength);
            showToast(ctx, "Downloading " + fileName);
            // The body is copied in 64 KiB reads.
            byte[] buffer = new byte[65536];
            InputStream ins = connection.getInputStream();
            try {
                OutputStream os = sink.stream;
                try {
                    while (true) {
                        // Checked before every read, so a cancel is noticed within one read of the
                        // response.
                        if (cancelledIds.contains(notificationId)) throw new CancelledException();
                        int read = ins.read(buffer);
                        if (read == -1) break;
                        os.write(buffer, 0, read);
                        received += read;

                        long now = SystemClock.elapsedRealtime();

                        if (now - lastUpdate >= 500L) {
                            notifier.progress(fileName, received, contentLength);
                            lastUpdate = now;
                        }
                    }
                } catch (Throwable t) {
                    // The nested try blocks work like try-with-resources: on any throwable, the
                    // stream is passed to closeFinally together with it, and the throwable is
                    // rethrown. On success, os is closed before ins.
                    LangUtils.closeFinally(os, t);
                    throw t;
                }
                os.close();
            } catch (Throwable t) {
                LangUtils.closeFinally(ins, t);
                throw t;
            }
            ins.close();
            // For example, with a Content-Length of 1,000,000 and only 600,000 bytes read, the
            // download fails. A longer body is not flagged.
            if (contentLength > 0L && !isCompressed && received < contentLength) {
                throw new IOException("The download was interrupted");
            }
            // The pending flag is cleared only after both streams are closed and the length check
            // has passed.
            sink.finisher.clearPending();
            notifier.complete(sink, received);
            showToast(ctx, "Saved: " + fileName);
        } catch (CancelledException ce) {
            if (sink != null) sink.discard();
            // A cancel only removes the notification; no failure is shown and no toast appears.
            notifier.notificationManager.manager.cancel(null, notifier.id);
        } catch (Exception e) {
            if (sink != null) sink.discard();
            String msg = errorMessage(e);
            // Unlike the chunked path, which passes null, the request is handed to fail along with
            // the message.
            notifier.fail(fileName, msg, req);
            showToast(ctx, "Download failed: " + msg);
        } finally {
            if (connection != null) {
                // Every exit path disconnects the connection that succeeded; redirect hops were
                // disconnected inside openConnection.
                connection.disconnect();
            }
        }
    }

    public static void showToast(Context ctx, String message) {
        // Can be called from any thread, because ToastTask is posted to the main looper.
        mainHandler.post(new ToastTask(ctx, message));
    }

    /**
     * Picks a file name from the Content-Disposition value (RFC 5987 {@code filename*} first),
     * else guesses one from the URL, and adds an extension for the MIME type when missing.
     */
    public static String resolveFileName(String url, String providedName, String mimeType) {
        String base = url;
        // blob: and data: URLs carry no usable path, so the URL-based guess works from an empty
        // string.
        if (base.startsWith("blob:") || base.startsWith("data:")) {
            base = "";
        }
        String fromDisposition = null;
        if (providedName != null && !StringUtils.isBlank(providedName)) {
            // For example, filename*=UTF-8''na%C3%AFve%20file.txt gives the charset UTF-8 and
            // decodes to "naïve file.txt". An empty charset defaults to UTF-8.
            Matcher star = Pattern
                    .compile("filename\\*\\s*=\\s*([^']*)'[^']*'([^;]+)",
                            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                    .matcher(providedName);
            if (star.find(0)) {
                String charset = star.group(1);
                if (StringUtils.isBlank(charset)) charset = "UTF-8";
                String value;
                try {
                    // URLDecoder turns '+' into a space, so each '+' is escaped first to keep a
                    // literal plus: a+b.txt stays a+b.txt.
                    value = URLDecoder.decode(StringUtils.trim(star.group(2)).toString()
                            .replace("+", "%2B"), charset);
                } catch (Throwable t) {
                    // An unsupported charset or malformed escape leaves value null, and the plain
                    // filename= form is tried instead.
                    value = null;
                }
                if (value != null && !StringUtils.isBlank(value))
                    fromDisposition = value;
            }
            if (fromDisposition == null) {
                // Matches a quoted value, or an unquoted one up to ';'. For example, attachment;
                // filename="report 1.pdf" gives "report 1.pdf".
                Matcher filename = Pattern
                        .compile("filename\\s*=\\s*(?:\"([^\"]*)\"|([^;]+))",
                                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                        .matcher(providedName);
                if (filename.find(0)) {
                    String group = filename.group(1);
                    if (group == null) group = filename.group(2);
                    String value = StringUtils.trim(group != null ? group : "").toString();
                    if (!StringUtils.isBlank(value))
                        fromDisposition = value;
                }
            }
        }

        // application/octet-stream names no type, so guessFileName does not get it: it would
        // replace a URL's extension such as ".mp4" with ".bin".
        String name = (fromDisposition == null)
                ? URLUtil.guessFileName(base, providedName,
                        "application/octet-stream".equalsIgnoreCase(mimeType) ? null : mimeType)
                : fromDisposition;

        // ext is null for an unknown type.
        String ext = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mimeType);
        String cleanName = name;
        // Blank or generic names are replaced with a timestamped ZenvaRix_ name carrying the MIME
        // extension.
        if (StringUtils.isBlank(cleanName)
                || cleanName.startsWith("downloadfile")
                || cleanName.equals("download")
                || cleanName.equals("download.bin")
        ) {
            // URLUtil.guessFileName falls back to names starting with "downloadfile" when it finds
            // nothing, which is why that prefix counts as generic.
            cleanName = "ZenvaRix_" + System.currentTimeMillis()
                    + (ext != null ? "." + ext : "");
        } else if (cleanName.indexOf('.') < 0 && ext != null) {
            // For example, "movie" with video/mp4 becomes movie.mp4.
            cleanName = cleanName + '.' + ext;
        }

        // Every result, whether from the header, the guess or the timestamp, is passed through
        // sanitizeFileName.
        return sanitizeFileName(cleanName);
    }

    public static String sanitizeFileName(String name) {
        // Backslash, slash, colon, star, question mark, double quote, angle brackets, pipe and
        // control characters each become '_'. The result is then trimmed and its leading dots
        // removed.
        String invalid = "[\\\\/:*?\"<>|\\p{Cntrl}]";
        String cleaned =
                StringUtils.trim(Pattern.compile(invalid)
                                .matcher(name)
                                .replaceAll("_"))
                        .toString()
                        .replaceFirst("^[.]+", "");
        // For example, "..my:file?.txt" becomes "my_file_.txt". Names over 150 characters keep
        // only their first 150, and that cut can remove the extension.
        String truncated = cleaned.substring(
                0, Math.min(cleaned.length(), 150)
        );
        if (StringUtils.isBlank(truncated)) {
            // A name that is empty after cleaning gets a timestamp name with no extension.
            truncated = "ZenvaRix_" + System.currentTimeMillis();
        }
        return truncated;
    }

    /** Opens the link, following up to nine redirects by hand so the cookies of each hop are sent. */
    public static OpenedConnection openConnection(DownloadRequest job) {
        try {
            String current = job.url;
            String providedName = null;
            // At most nine requests are made; if the ninth still redirects, the loop ends and "Too
            // many redirects" is thrown.
            for (int redirect = 0; redirect < 9; redirect++) {
                // Checked on every hop, so a redirect to any scheme other than http or https also
                // fails.
                if (!current.startsWith("http://") && !current.startsWith("https://")) {
                    throw new DownloadException("Unsupported download link");
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
                // Redirects are followed by hand so that the cookies and scheme check below apply
                // to each hop's own URL.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(30_000);
                connection.setReadTimeout(60_000);
                connection.setRequestProperty("Accept", "*/*");
                connection.setRequestProperty("Accept-Encoding", "identity");
                String ua = job.userAgent;
                if (ua != null && StringUtils.isBlank(ua)) ua = null;
                if (ua != null) connection.setRequestProperty("User-Agent", ua);
                // Referer is sent only on the first request.
                if (redirect == 0) {
                    String ref = job.referer;
                    if (ref != null && StringUtils.isBlank(ref)) ref = null;
                    if (ref != null) connection.setRequestProperty("Referer", ref);
                }
                CookieManager cm = CookieManager.getInstance();
                // Cookies come from the WebView's CookieManager for each hop's URL, so the request
                // carries the same session cookies as the page.
                String cookies = cm.getCookie(current);
                if (cookies != null && StringUtils.isBlank(cookies)) cookies = null;
                if (cookies != null) connection.setRequestProperty("Cookie", cookies);
                int code = connection.getResponseCode();
                if (code >= 200 && code < 300) {
                    return new OpenedConnection(connection, providedName);
                }
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307 || code == 308) {
                    // Only the first redirect hop that sends a non-blank Content-Disposition is
                    // kept; runDownload receives it as suggestedName.
                    if (providedName == null) {
                        providedName = connection.getHeaderField("Content-Disposition");
                        if (providedName == null || StringUtils.isBlank(providedName))
                            providedName = null;
                    }
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (location == null || StringUtils.isBlank(location))
                        throw new DownloadException("The server sent a bad redirect");
                    current = new URL(new URL(current), location).toString();
                    continue;
                }
                connection.disconnect();
                // Any other non-2xx code closes the connection and becomes a readable message; 5xx
                // codes share one wording.
                String message = switch (code) {
                    case HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_UNAUTHORIZED ->
                            "Access denied (HTTP " + code + "). Try again from the page.";
                    case HttpURLConnection.HTTP_NOT_FOUND ->
                            "File not found (404)";
                    case HttpURLConnection.HTTP_GONE -> "This link has expired (410)";
                    case 429 -> "Too many requests. Try again in a moment.";
                    default -> 500 <= code && code < 600
                            ? "Server error (HTTP " + code + ")"
                            : "The server answered with HTTP " + code;
                };
                throw new DownloadException(message);
            }
            throw new DownloadException("Too many redirects");
        } catch (Throwable t) {
            // Lets checked exceptions such as IOException leave this method undeclared;
            // runDownload's catch of Exception still receives them.
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns the first non-blank type other than application/octet-stream, else the
     * non-blank server type, else application/octet-stream.
     */
    public static String pickMimeType(String serverMime, String requestMime) {
        // For example, octet-stream from the server with application/pdf from the request gives
        // application/pdf. text/plain from the server with application/pdf from the request gives
        // text/plain, because the server is checked first. When neither is usable, a non-blank
        // server type is returned, else application/octet-stream.
        ArrayList<String> candidates = CollectionUtils.listOfNotNull(new String[]{serverMime, requestMime});
        String chosen = null;
        for (int i = 0; i < candidates.size(); i++) {
            String candidate = candidates.get(i);
            if (!StringUtils.isBlank(candidate) && !candidate.equals("application/octet-stream")) {
                chosen = candidate;
                break;
            }
        }
        if (chosen == null) {
            String fallback = null;
            if (serverMime != null) {
                fallback = StringUtils.isBlank(serverMime) ? null : serverMime;
            }
            return fallback == null ? "application/octet-stream" : fallback;
        }
        return chosen;
    }

    public static String errorMessage(Exception error) {
        // A DownloadException's message is already meant for the user and is returned as it is.
        if (error instanceof DownloadException) {
            String message = error.getMessage();
            return message != null ? message : "Download failed";
        }
        if (error instanceof UnknownHostException) {
            return "No internet connection";
        }
        if (error instanceof SocketTimeoutException) {
            return "The connection timed out";
        }
        String message = error.getMessage();
        // Disk-full errors are recognized by ENOSPC or "No space" in the message.
        if (message != null && StringUtils.containsIgnoreCase(message, "ENOSPC", true)
                || message != null && StringUtils.containsIgnoreCase(message, "No space", true)) {
            return "Not enough storage space";
        }
        message = error.getMessage();
        // For anything else, the raw exception message is shown, with a generic text when it is
        // null.
        return message != null ? message : "Download failed";
    }

    /**
     * For example, 1536 gives "1.5 KB" and 5,242,880 gives "5.0 MB". String.format uses the
     * default locale, so the decimal separator may be a comma.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024L * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024L * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        }
        return String.format("%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    public static void createNotificationChannels(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);

        // Progress posts at low importance, so it makes no sound. Results use default importance
        // with sound and vibration turned off. The service channel is minimal.
        NotificationChannel progress = new NotificationChannel("ZenvaRix_downloads", "Download progress", NotificationManager.IMPORTANCE_LOW);
        progress.setDescription("Progress of active downloads");
        progress.setShowBadge(false);
        nm.createNotificationChannel(progress);

        NotificationChannel results = new NotificationChannel("ZenvaRix_download_results", "Download results", NotificationManager.IMPORTANCE_DEFAULT);
        results.setDescription("Completed and failed downloads");
        results.setSound(null, null);
        results.enableVibration(false);
        nm.createNotificationChannel(results);

        NotificationChannel service = new NotificationChannel("ZenvaRix_download_service", "Download service", NotificationManager.IMPORTANCE_MIN);
        service.setDescription("Keeps downloads running in the background");
        service.setShowBadge(false);
        nm.createNotificationChannel(service);
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original throwable is thrown unchanged;
        // the method never returns normally.
        throw (T) thrown;
    }

}
