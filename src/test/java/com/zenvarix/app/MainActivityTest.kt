/*
 * Drives MainActivity under Robolectric and checks how its WebView shell reacts to launches,
 * links, page events, device features and user actions. Every test starts from launch, which runs
 * the activity to resumed and drains the main looper. The tests then reach the activity's
 * WebViewClient, WebChromeClient and JavaScript bridges through the shadow WebView, and call them
 * as the WebView or the page would. Results are read back from what the shadows record: the last
 * loaded URL, the last evaluated script, started activities and services, toasts and permission
 * requests. Work the activity posts only shows after idle.
 */
package com.zenvarix.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewProvider
import androidx.lifecycle.Lifecycle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import unnamed.AppBridge
import unnamed.PipBridge
import unnamed.ScrollBridge
import java.lang.reflect.Proxy
import stubs.ShadowFileChooserParams

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class MainActivityTest {
    /**
     * The Robolectric application, used to name the activity class in intents and to read back
     * started activities, services and granted permissions.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Intents that already name a component keep it. A share aimed at an alias class still builds
     * MainActivity, with the alias left on the intent. Other intents get MainActivity set. setup
     * runs create, start and resume, and idle then runs what the activity posted during those
     * steps.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> {
        intent.component ?: intent.setClassName(app, MainActivity::class.java.name)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    /**
     * Runs every task queued on the main looper; tests call it wherever the activity posts work
     * instead of doing it inline.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun lastUrl(a: MainActivity) = shadowOf(a.webView).lastLoadedUrl
    /**
     * Empty rather than null when no script has run yet, so contains checks just fail.
     */
    private fun lastJs(a: MainActivity) = shadowOf(a.webView).lastEvaluatedJavascript.orEmpty()

    /**
     * A main-frame GET with a user gesture and no redirect, which is all the routing code is
     * handed here.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * True means the activity handled the URL itself, by another app, a download, a script or a
     * mapped load; false leaves the load to the WebView.
     */
    private fun route(a: MainActivity, url: String) = shadowOf(a.webView).webViewClient.shouldOverrideUrlLoading(a.webView, request(url))

    // Robolectric's WebView reports no load progress; a finished page reports 100.
    private fun finishLoading(a: MainActivity, url: String) {
        val provider = ReflectionHelpers.getField<WebViewProvider>(a.webView, "mProvider")
        // Every call except getProgress goes to the provider that was there before, so the WebView
        // keeps working; a second call wraps the first proxy the same way.
        ReflectionHelpers.setField(a.webView, "mProvider", Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewProvider::class.java)) { _, m, args ->
            if (m.name == "getProgress") 100 else m.invoke(provider, *(args ?: emptyArray()))
        })
        // The shadow only records the load, so the page-finished callback is called by hand
        // afterwards.
        a.webView.loadUrl(url)
        shadowOf(a.webView).webViewClient.onPageFinished(a.webView, url)
    }

    /**
     * Records what the activity does with a capture request: grant keeps the granted resource
     * list, deny sets the flag, and both keep their defaults if neither is called.
     */
    private class Permission(private val origin: String, vararg val res: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin() = Uri.parse(origin)
        override fun getResources() = arrayOf(*res)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun launchSetsUpTheWebViewAndAsksForNotificationsOnce() {
        val a = launch().get()
        assertEquals(Lifecycle.State.RESUMED, a.lifecycle.currentState)
        assertTrue(a.findViewById<View>(R.id.statusBarBackground) != null && a.webView.parent === a.swipeRefresh)
        assertTrue(a.webView.settings.javaScriptEnabled && a.webView.settings.domStorageEnabled)
        assertTrue(a.webView.settings.userAgentString.endsWith(" NimboApp/1.0 (robolectric robolectric)"))
        assertTrue(android.webkit.CookieManager.getInstance().acceptCookie())
        assertEquals("https://nimbo.example", lastUrl(a))
        // The first launch asks for the notification permission and nothing else.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        // A second activity in the same process does not ask again, so the first request is
        // remembered beyond the activity that made it.
        val second = launch().get()
        assertNull(shadowOf(second).lastRequestedPermission)
    }

    @Test
    fun deepLinksOpenAtLaunchAndOnNewIntent() {
        // A custom-scheme link keeps its path and query and is opened on the home site over https.
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("zenvarix://tools/video?id=7")))
        val a = controller.get()
        assertEquals("https://nimbo.example/tools/video?id=7", lastUrl(a))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.nimbo.example/p")))
        assertEquals("https://www.nimbo.example/p", lastUrl(a))
        // A host that merely ends with the home site's name is not followed, and the previous page
        // stays.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://evilnimbo.example/p")))
        assertEquals("https://www.nimbo.example/p", lastUrl(a))
        // Escapes stay as sent, so an encoded '&' does not split the query.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("zenvarix://search/a%2Fb?q=rock%20%26%20roll")))
        assertEquals("https://nimbo.example/search/a%2Fb?q=rock%20%26%20roll", lastUrl(a))
        // Plain http links to the home site resolve to nothing.
        assertEquals(null, a.resolveDeepLink(Uri.parse("http://nimbo.example/p")))
        // Hosts match on whole dot-separated labels. A subdomain of an internal domain passes. A
        // longer name that ends in the same letters fails, and so does an internal name followed
        // by another domain.
        assertTrue(a.isInternalHost("cdn.savenow.to") && !a.isInternalHost("notsavenow.to") && !a.isInternalHost("nimbo.example.evil.com"))
    }

    @Test
    fun sharedLinkIsKeptUntilAnInternalPageFinished() {
        // The words around the link are dropped. The explicit alias class stays on the intent and
        // picks the action sent to the page.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look https://x.test/v?a=1 now")
            .setClassName(app, "com.zenvarix.app.ShareDownload")
        val controller = launch(share)
        val a = controller.get()
        // Nothing is delivered while the first page is still loading.
        assertFalse(lastJs(a).contains("sharedLinkReceived"))
        finishLoading(a, "https://other.test/")
        // A finished page on another host does not receive the link either.
        assertFalse(lastJs(a).contains("sharedLinkReceived"))
        finishLoading(a, "https://nimbo.example/")
        // The link reaches the page as an escaped string inside the event's detail, together with
        // the download action.
        assertTrue(lastJs(a).contains("detail: { url: \"https:\\/\\/x.test\\/v?a=1\", action: \"download\" }"))
        // The second share arrives as a new intent while the activity is stopped, aimed at the
        // other alias. An internal page has already finished, so the link is delivered on resume
        // with no further page load.
        controller.pause().stop().newIntent(Intent(share).setClassName(app, "com.zenvarix.app.ShareShort")).restart().start().resume()
        assertTrue(lastJs(a).contains("action: \"short_link\""))
    }

    @Test
    fun linksAreRouted() {
        val a = launch().get()
        // Mail links go to a send-to activity and are not loaded.
        assertTrue(route(a, "mailto:a@b.test"))
        assertEquals(Intent.ACTION_SENDTO, shadowOf(a).nextStartedActivity.action)
        // Links to other sites open in an outside app through a view intent with the URL as data.
        assertTrue(route(a, "https://elsewhere.test/x"))
        assertEquals("https://elsewhere.test/x", shadowOf(a).nextStartedActivity.dataString)
        // From here, starting an activity that nothing matches throws. The activity answers with a
        // toast and still reports the link as handled.
        shadowOf(app).checkActivities(true)
        assertTrue(route(a, "tel:123"))
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast())
        // Blob URLs only resolve inside the page that made them, so the page's own saver is called
        // with the URL as an escaped string literal.
        assertTrue(route(a, "blob:https://nimbo.example/1"))
        assertTrue(lastJs(a).contains("window.__ffSaveBlob(\"blob:https:\\/\\/nimbo.example\\/1\""))
        assertTrue(route(a, "zenvarix://a/b"))
        assertEquals("https://nimbo.example/a/b", lastUrl(a))
        // Links on known media hosts skip the page and go straight to the download service with
        // the URL.
        assertTrue(route(a, "https://rr3---sn.googlevideo.com/v.mp4"))
        assertEquals("https://rr3---sn.googlevideo.com/v.mp4", shadowOf(app).nextStartedService.getStringExtra("url"))
        // The current page sets the folder: a link under the video tool section is saved in that
        // tool's folder.
        a.webView.loadUrl("https://nimbo.example/tools/video-downloader")
        assertTrue(route(a, "https://nimbo.example/tools/video-downloader/download/abc"))
        assertEquals("Nimbo/Video Downloader", shadowOf(app).nextStartedService.getStringExtra("folder"))
        (shadowOf(a.webView).getJavascriptInterface("AndroidBridge") as AppBridge).startHostedDownload("https://cdn.test/f", "My \"clip\".mp4", "https://nimbo.example/s")
        // idle lets any work the bridge posted finish before the service intent is read. The quote
        // marks in the title are removed before it goes into the quoted filename, and the page is
        // passed on as referer.
        idle()
        val hosted = shadowOf(app).nextStartedService
        assertEquals("attachment; filename=\"My clip.mp4\"", hosted.getStringExtra("content_disposition"))
        assertEquals("https://nimbo.example/s", hosted.getStringExtra("referer"))
        // An ordinary internal page is left for the WebView to load.
        assertFalse(route(a, "https://nimbo.example/page"))
        // A URL on some media asset hosts is not treated as a download.
        assertFalse(a.isDownloadUrl(Uri.parse("https://a.clips-media-assets2.twitch.tv/x")))
    }

    @Test
    fun pageFinishedInjectsScriptsAndOfflinePageIsLeftOnRefreshOrNetwork() {
        val a = launch().get()
        val client = shadowOf(a.webView).webViewClient
        // Set by hand so the test can see page-finished stop the refresh spinner.
        a.swipeRefresh.isRefreshing = true
        client.onPageFinished(a.webView, "https://nimbo.example/a")
        // The download script is run in full, and it is the last script run when a page finishes.
        assertEquals(MainActivity.DOWNLOAD_JS, lastJs(a))
        assertEquals("https://nimbo.example/a", a.lastValidUrl)
        assertFalse(a.swipeRefresh.isRefreshing)
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        }
        // A main-frame error swaps the WebView to the bundled offline page.
        client.onReceivedError(a.webView, request("https://nimbo.example/b"), error)
        assertEquals("file:///android_asset/offline.html", lastUrl(a))
        // WebView reports the failed page finished right after its error.
        client.onPageFinished(a.webView, "https://nimbo.example/b")
        // The error counts as shown only once the offline page itself has finished.
        client.onPageFinished(a.webView, "file:///android_asset/offline.html")
        assertTrue(a.isOfflineErrorShown)
        // SwipeRefreshLayout has no getter for its listener, so the field is read directly to fire
        // a pull.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(a.swipeRefresh, "mListener").onRefresh()
        // Refreshing from the offline page reloads the page that failed, not the offline page.
        assertEquals("https://nimbo.example/b", lastUrl(a))
        client.onReceivedError(a.webView, request("https://nimbo.example/c"), error)
        // The activity has exactly one network callback registered. When a network becomes
        // available, the page that failed is loaded again.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.single().onAvailable(cm.activeNetwork!!)
        idle()
        assertEquals("https://nimbo.example/c", lastUrl(a))
    }

    @Test
    fun pullToRefreshWaitsForThePageTop() {
        val a = launch().get()
        val scroll = shadowOf(a.webView).getJavascriptInterface("AndroidScroll") as ScrollBridge
        // The page reports through the bridge whether it is scrolled below its top. The refresh
        // layout treats that as the child being able to scroll, so a pull only starts at the page
        // top.
        scroll.setCanScrollUp(true)
        assertTrue(a.swipeRefresh.canChildScrollUp())
        scroll.setCanScrollUp(false)
        assertFalse(a.swipeRefresh.canChildScrollUp())
    }

    @Test
    fun lastInternalPageIsSavedAndReopened() {
        val first = launch()
        // Pausing stores the last internal page, so a fresh launch opens it instead of the home
        // page.
        first.get().webView.loadUrl("https://nimbo.example/saved")
        first.pause()
        assertEquals("https://nimbo.example/saved", launch().get().let(::lastUrl))
        val shared = launch()
        // A page carrying a share-link parameter is not stored, so the earlier page is reopened.
        shared.get().webView.loadUrl("https://nimbo.example/x?share_link=1")
        shared.pause()
        assertEquals("https://nimbo.example/saved", launch().get().let(::lastUrl))
        val again = launch()
        // Recreation restores the WebView's own history state. There, even a share-link page comes
        // back, unlike with the stored last page.
        shadowOf(again.get().webView).pushEntryToHistory("https://nimbo.example/x?share_link=2")
        again.recreate()
        assertEquals("https://nimbo.example/x?share_link=2", again.get().webView.url)
    }

    @Test
    fun fullscreenVideoAndPictureInPicture() {
        // Picture-in-picture only engages when the device reports the feature.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val controller = launch()
        val a = controller.get()
        var hidden = 0
        val video = View(a)
        // The callback counts how often the page is told its fullscreen view was hidden.
        a.chromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden++ })
        // The video view is put straight onto the window's decor view while the page is hidden,
        // and the screen turns to landscape by sensor.
        assertTrue(video.parent === a.window.decorView && a.swipeRefresh.visibility == View.GONE)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        // Leaving the app while a video is fullscreen enters picture-in-picture by itself.
        controller.userLeaving()
        assertTrue(a.isInPictureInPictureMode)
        (shadowOf(a.webView).getJavascriptInterface("AndroidPiP") as PipBridge).enterPip()
        // The mode change reaches the page only if the page defines setPip, so a page without it
        // is left alone.
        a.onPictureInPictureModeChanged(true, a.resources.configuration)
        assertEquals("typeof window.setPip === 'function' && window.setPip(true)", lastJs(a))
        // Back first leaves fullscreen instead of going back in history. The video is removed, the
        // page returns, the callback runs exactly once and the orientation is released.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(video.parent == null && a.swipeRefresh.visibility == View.VISIBLE && hidden == 1)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
    }

    @Test
    fun pipControlsDriveThePageVideo() {
        val a = launch().get()
        // Without picture-in-picture the page's play state sets no PiP params, which would throw.
        (shadowOf(a.webView).getJavascriptInterface("AndroidPiP") as PipBridge).updatePiPActionControls(true)
        idle()
        assertFalse(lastJs(a).contains("document.contains"))
        // With the feature present, each control arrives as a broadcast carrying its type; setting
        // the package makes the broadcast explicit.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        fun control(type: String): String {
            a.sendBroadcast(Intent(MainActivity.ACTION_MEDIA_CONTROL).setPackage(a.packageName).putExtra("control_type", type))
            idle()
            return lastJs(a)
        }
        // Rewind clamps at the start: from 4 s it goes to max(0, -6), which is 0.
        assertTrue(control("rewind").contains("var v = ${MainActivity.VIDEO_REF}; if (v) { v.currentTime = Math.max(0, v.currentTime - 10);"))
        // Fast forward adds 10 s, and the script sets no upper limit.
        assertTrue(control("fast_forward").contains("v.currentTime = v.currentTime + 10;"))
        // Play and pause end by asking the page whether the video the controls drive is still there, to refresh them.
        assertTrue(control("pause").contains("var v = ${MainActivity.VIDEO_REF}; return !!(v && document.contains(v));"))
    }

    @Test
    fun fileChooserResultIsHandedBack() {
        val a = launch().get()
        // Starts non-null and empty, so only the callback can make it hold a URI.
        var result: Array<Uri>? = arrayOf()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // Returning true tells the WebView that the activity has taken over the chooser, and the
        // activity then owes the callback an answer.
        assertTrue(a.chromeClient.onShowFileChooser(a.webView, ValueCallback { result = it }, params))
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // The picker's single data URI comes back through the activity result.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/1")))
        assertEquals("content://picked/1", result!!.single().toString())
        // The callback is cleared after use, so a later chooser starts fresh.
        assertNull(a.filePathCallback)
    }

    @Test
    fun cameraAndMicrophoneOnlyForInternalPages() {
        val a = launch().get()
        // Any capture request from a page off the internal hosts is denied outright.
        val outside = Permission("https://evil.test", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        a.chromeClient.onPermissionRequest(outside)
        assertTrue(outside.denied)
        // The app already holds the camera permission but not the microphone permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val asked = Permission("https://nimbo.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        a.chromeClient.onPermissionRequest(asked)
        // Only the microphone is asked for; the answer (no) grants the camera alone.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        // idle delivers the system's answer to the activity, which then grants the page only what
        // the app holds.
        idle()
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), asked.granted)
        // When every needed permission is already held, the page is granted at once without
        // asking.
        val held = Permission("https://nimbo.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        a.chromeClient.onPermissionRequest(held)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), held.granted)
    }

    @Test
    fun backGoesBackInHistoryElseLeaves() {
        val a = launch().get()
        // With history to go back to, back steps the WebView back once instead of leaving.
        shadowOf(a.webView).setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(a.webView).goBackInvocations)
        shadowOf(a.webView).setCanGoBack(false)
        // With no history left, back falls through and the activity finishes.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun crashedRendererRebuildsTheActivity() {
        val controller = launch()
        val before = controller.get()
        // A crashed renderer leaves its WebView unusable, so the activity is torn down to be
        // rebuilt; the old instance shows as destroyed after idle.
        shadowOf(before.webView).webViewClient.onRenderProcessGone(before.webView, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        idle()
        assertTrue(before.isDestroyed)
    }
}
