/*
 * Runs the download path against a local HTTP server and a MediaStore provider registered for the
 * test. Each test checks what reached the server, which rows and bytes were saved, and the
 * notification and toast text each outcome leaves. Downloads enter through the WebView's download
 * listener, the page's blob bridge, the download service's intents or FileDownloader directly. The
 * server records the cookie, referer and user agent of every request by path, and the path picks
 * the reply: named files, redirect chains, HTML pages, short or held bodies, or any status code.
 * Notification ids come from FileDownloader.idCounter.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.widget.TextView;
import com.sun.net.httpserver.*;
import com.zenvarix.app.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import stubs.MediaStoreStubProvider;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Keyed by request path. Each request adds its cookie, referer and user agent joined by bars,
     * and repeat requests are joined by semicolons. The map is concurrent because the server
     * answers on its own threads.
     */
    Map<String, String> seen = new ConcurrentHashMap<>();
    /**
     * Holds the slow reply halfway until the test completes it or nine seconds pass.
     */
    CompletableFuture<Void> release = new CompletableFuture<>();
    /**
     * The second URI also lists pending rows, so a half-written file would show up in it.
     */
    Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI, all = MediaStore.setIncludePending(downloads);
    HttpServer server;
    String base, other;

    @Before public void setUp() throws IOException {
        Robolectric.setupContentProvider(MediaStoreStubProvider.class, MediaStore.AUTHORITY);
        // Port 0 lets the system pick a free port on loopback.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The same server under another host name, so cookies set for one host are not sent to the
        // other.
        other = base.replace("127.0.0.1", "localhost");
    }

    @After public void tearDown() { server.stop(0); }

    void serve(HttpExchange x) throws IOException {
        String p = x.getRequestURI().getPath();
        Headers in = x.getRequestHeaders(), h = x.getResponseHeaders();
        // A header that was not sent shows as the word null.
        seen.merge(p, in.getFirst("Cookie") + "|" + in.getFirst("Referer") + "|" + in.getFirst("User-Agent"), (a, b) -> a + ";" + b);
        // 13 bytes, the size the tests expect to see in notifications.
        byte[] body = "%PDF-1.4 data".getBytes();
        int code = 200, len = body.length;
        switch (p) {
            case "/file" -> { h.add("Content-Type", "application/pdf"); h.add("Content-Disposition", "attachment; filename=\"report.pdf\""); }
            // A relative Location, resolved against this path to reach the next hop.
            case "/r1" -> { code = 302; h.add("Location", "r2"); h.add("Content-Disposition", "attachment; filename=kept.bin"); }
            // Moves to the other host name, so the final hop needs that host's cookies.
            case "/r2" -> { code = 307; h.add("Location", other + "/file"); h.add("Content-Disposition", "attachment; filename=late.bin"); }
            case "/loop" -> { code = 302; h.add("Location", "/loop"); }
            case "/page", "/attpage" -> { h.add("Content-Type", "text/html"); if (p.equals("/attpage")) h.add("Content-Disposition", "attachment; filename=a.html"); }
            // Both declare 100 bytes but first send only the 13-byte body.
            case "/short", "/slow" -> len = 100;
            // Any other path is read as the status code to answer with, for example 404.
            default -> code = Integer.parseInt(p.substring(1));
        }
        // Non-200 replies declare no body, which HttpServer takes from -1.
        x.sendResponseHeaders(code, code == 200 ? len : -1);
        try (OutputStream o = x.getResponseBody()) { // a short body closes the connection
            if (code != 200) return;
            o.write(body);
            o.flush();
            // The slow reply sends the remaining 87 of its 100 bytes only once released or timed
            // out, so an uncancelled download still completes.
            if (p.equals("/slow")) {
                release.completeOnTimeout(null, 9, TimeUnit.SECONDS).join();
                o.write(new byte[87]);
            }
        }
    }

    MainActivity launch() {
        // The launch intent resolved by the package manager, so the activity starts the way it
        // would from the home screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 20 ms each, about ten seconds. It then drains the main looper,
        // so notifications and toasts posted on completion are in place before the final check.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Each row the stand-in shows: name, folder, pending flag and bytes. */
    String read(Uri uri) throws IOException {
        // Reads the whole content as text in the platform charset.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes());
        }
    }

    String files(Uri uri) throws IOException {
        StringBuilder s = new StringBuilder();
        // Column 0 is the path segment used to open the row's bytes; no rows gives an empty
        // string.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                s.append(c.getString(1)).append(' ').append(c.getString(3)).append(' ').append(c.getInt(4))
                        .append(' ').append(read(Uri.withAppendedPath(downloads, c.getString(0)))).append('\n');
            }
        }
        return s.toString();
    }

    String text(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        // Null when no notification with that id is posted.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * A request for a server path with user agent UA/1, a fixed referer, and a folder that the
     * saved rows show under Download.
     */
    DownloadRequest req(String path) { return new DownloadRequest(base + path, "UA/1", null, null, "https://ref", "Nimbo"); }

    @Test public void pageDownloadIsSavedThroughTheService() throws Exception {
        CookieManager.getInstance().setCookie(base, "s=1");
        // The listener hands the download to the service instead of fetching it in the activity.
        // The service is then started by hand from the recorded intent.
        shadowOf(launch().webView).getDownloadListener().onDownloadStart(base + "/file", "UA/1", null, "application/pdf", 13);
        Intent start = shadowOf(app).getNextStartedService();
        DownloadService service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1).get();
        // The service counts running downloads, and zero means this one has ended.
        waitFor(() -> service.activeDownloads.get() == 0);
        // The WebView's cookie for the host, the home page as referer and the page's user agent
        // all reach the server.
        assertEquals("s=1|https://nimbo.example|UA/1", seen.get("/file"));
        // One row, finished (pending 0), named from the disposition and filed under the request's
        // folder.
        assertEquals("report.pdf Download/Nimbo 0 %PDF-1.4 data\n", files(downloads));
        // idCounter holds the next id, so subtracting one gives this download's id.
        int id = FileDownloader.idCounter.get() - 1;
        assertEquals("Download complete · 13 B", text(id));
        // Tapping the finished notification opens the saved file with its type.
        Intent open = shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW + " application/pdf", open.getAction() + " " + open.getType());
        assertEquals("%PDF-1.4 data", read(open.getData()));
        assertEquals("Saved: report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test public void pageMadeFileGoesThroughTheBridge() throws Exception {
        DownloadBridge bridge = (DownloadBridge) shadowOf(launch().webView).getJavascriptInterface("AndroidDownloader");
        // Begin takes a key, a name, a type and the expected size, and true means the key was
        // accepted.
        assertTrue(bridge.blobBegin("k", "notes", "text/plain", 5));
        assertTrue(bridge.blobChunk("k", "aGVs"));
        assertTrue(bridge.blobChunk("k", "bG8="));
        // Chunks are appended in order. Ending the key saves the file, after which the key is gone
        // and further chunks are refused.
        bridge.blobEnd("k");
        assertFalse(bridge.blobChunk("k", "aGVs"));
        // A blob type with parameters still names the extension.
        assertTrue(bridge.blobBegin("c", "page", "text/plain;charset=utf-8", 0));
        bridge.blobEnd("c");
        // Nine bytes are announced but the one chunk delivers fewer, so the end is reported as a
        // failure and the partial file is not kept.
        assertTrue(bridge.blobBegin("s", "short.txt", "text/plain", 9));
        bridge.blobChunk("s", "aGVsbG8=");
        bridge.blobEnd("s");
        // Saving and the failure notice finish on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The names take their extension from the type. The empty file with declared size 0 is
        // still saved, and the short one left no row, pending or otherwise.
        assertEquals("notes.txt Download/Nimbo 0 hello\npage.txt Download/Nimbo 0 \n", files(all));
        assertEquals("The file was not fully received", text(FileDownloader.idCounter.get() - 1));
        assertEquals("Download failed: The file was not fully received", ShadowToast.getTextOfLatestToast());
    }

    @Test public void cancelFromTheProgressNotification() throws Exception {
        // The slow download posts its notification at once, and that notification's first action
        // is cancel.
        ServiceController<DownloadService> c = Robolectric.buildService(DownloadService.class,
                req("/slow").createServiceIntent(app)).create().startCommand(0, 1);
        int id = FileDownloader.idCounter.get() - 1;
        Intent cancel = shadowOf(shadowOf(nm).getNotification(id).actions[0].actionIntent).getSavedIntent();
        // Cancel arrives as another start command on the same service.
        c.withIntent(cancel).startCommand(0, 2);
        // The server is released so the blocked read returns and the worker can end.
        release.complete(null);
        waitFor(() -> c.get().activeDownloads.get() == 0);
        // A page-made file is dropped at once, even when its page sends no further chunk.
        assertTrue(FileDownloader.beginDownload(app, "p", "big.txt", "text/plain", 100, "Nimbo"));
        int pageId = FileDownloader.idCounter.get() - 1;
        c.withIntent(shadowOf(shadowOf(nm).getNotification(pageId).actions[0].actionIntent).getSavedIntent()).startCommand(0, 3);
        // The notification is removed, and no row is left for either file, pending ones included.
        assertNull(shadowOf(nm).getNotification(pageId));
        assertEquals("", files(all));
        assertNull(shadowOf(nm).getNotification(id));
        // With nothing left running, the service stops itself.
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test public void notificationsOffShowsTheExplainer() {
        // The permission is granted, but notifications are switched off for the app.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(nm).setNotificationsEnabled(false);
        shadowOf(launch().webView).getDownloadListener().onDownloadStart(base + "/file", null, null, null, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Notifications are off", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The explainer does not block the download: the service is still started.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test public void namesAndTypes() {
        // The encoded filename* wins over the plain filename and is percent-decoded as UTF-8.
        assertEquals("naïve.txt", FileDownloader.resolveFileName("http://h/x", "attachment; filename*=UTF-8''na%C3%AFve.txt; filename=\"plain.txt\"", "text/plain"));
        assertEquals("a b.pdf", FileDownloader.resolveFileName("http://h/x", "attachment; filename=\"a b.pdf\"", "application/pdf"));
        // When neither the header nor the URL path gives a name, a generated name with a number
        // and the type's extension is used.
        assertTrue(FileDownloader.resolveFileName("http://h/", null, "application/pdf").matches("ZenvaRix_\\d+\\.pdf"));
        // The generic name download is replaced the same way.
        assertTrue(FileDownloader.resolveFileName("http://h/x", "inline; filename=download", "image/png").matches("ZenvaRix_\\d+\\.png"));
        // A name without an extension gets one from the type, but a name that has one keeps it
        // even when the type disagrees.
        assertEquals("report.pdf", FileDownloader.resolveFileName("http://h/x", "filename=report", "application/pdf"));
        assertEquals("notes.txt", FileDownloader.resolveFileName("http://h/x", "filename=notes.txt", "application/pdf"));
        // An untyped reply keeps the URL's extension.
        assertEquals("video.mp4", FileDownloader.resolveFileName("http://h/v/video.mp4?s=1", null, "application/octet-stream"));
        // Path separators and colons become underscores: six characters go in and four come out.
        assertEquals("_a_b", FileDownloader.sanitizeFileName("../a:b"));
        // Names are cut to 150 characters.
        assertEquals(150, FileDownloader.sanitizeFileName("x".repeat(200)).length());
        // A generic server type gives way to the guessed type, and a specific server type wins.
        // When neither type is usable, the result is the generic binary type.
        assertEquals("application/pdf", FileDownloader.pickMimeType("application/octet-stream", "application/pdf"));
        assertEquals("image/png", FileDownloader.pickMimeType("image/png", "application/pdf"));
        assertEquals("application/octet-stream", FileDownloader.pickMimeType(null, " "));
    }

    @Test public void redirectsKeepCookiesPerHopAndTheFirstDisposition() throws Exception {
        CookieManager.getInstance().setCookie(base, "a=1");
        CookieManager.getInstance().setCookie(other, "b=2");
        // Cookies are sent per host on each hop and the referer only on the first. The first hop's
        // disposition is kept over later ones.
        OpenedConnection opened = FileDownloader.openConnection(req("/r1"));
        opened.connection.disconnect();
        // The connection ends on the final hop's URL, on the other host.
        assertEquals(other + "/file", opened.connection.getURL().toString());
        assertEquals("attachment; filename=kept.bin", opened.suggestedName);
        assertEquals("a=1|https://ref|UA/1", seen.get("/r1"));
        assertEquals("a=1|null|UA/1", seen.get("/r2"));
        assertEquals("b=2|null|UA/1", seen.get("/file"));
        // A redirect loop is cut off with an error after nine requests.
        Exception e = assertThrows(Exception.class, () -> FileDownloader.openConnection(req("/loop")));
        assertEquals("Too many redirects", e.getMessage());
        assertEquals(9, seen.get("/loop").split(";").length);
    }

    /**
     * Runs a download on the test thread with notification id 7, drains the main looper and
     * returns what that notification says.
     */
    String run(String path) {
        FileDownloader.runDownload(app, 7, req(path), new DownloadNotifier(app, 7));
        shadowOf(Looper.getMainLooper()).idle();
        return text(7);
    }

    @Test public void failuresShowTheirMessages() throws Exception {
        // Each status gets its own wording, which also shows as a toast after a failure.
        assertEquals("File not found (404)", run("/404"));
        assertEquals("Download failed: File not found (404)", ShadowToast.getTextOfLatestToast());
        // A failed download's notification has a retry action that carries the same URL.
        Intent retry = shadowOf(shadowOf(nm).getNotification(7).actions[0].actionIntent).getSavedIntent();
        assertEquals(base + "/404", retry.getStringExtra("url"));
        assertEquals("Access denied (HTTP 403). Try again from the page.", run("/403"));
        assertEquals("This link has expired (410)", run("/410"));
        assertEquals("Too many requests. Try again in a moment.", run("/429"));
        assertEquals("Server error (HTTP 503)", run("/503"));
        assertEquals("The server answered with HTTP 418", run("/418"));
        // An HTML reply without an attachment disposition is refused as a web page.
        assertEquals("The server sent a web page instead of the file. The link may have expired.", run("/page"));
        // A body shorter than its declared length counts as interrupted.
        assertEquals("The download was interrupted", run("/short"));
        // None of the failures left a row, pending ones included.
        assertEquals("", files(all));
        // An HTML reply sent as an attachment is saved under the name it gives.
        assertEquals("Download complete · 13 B", run("/attpage"));
        assertEquals("a.html Download/Nimbo 0 %PDF-1.4 data\n", files(downloads));
    }
}
