/*
 * Hosts one WebView that shows the web app and adds native features around it: downloads,
 * picture-in-picture video, pull-to-refresh, deep links and shared text, camera and microphone
 * grants, and notification prompts. onCreate sets things up in a fixed order before the first page
 * loads: window flags, layout, insets, the WebView with its JavaScript bridges and clients, back
 * handling, network monitoring and the PiP receiver. Helper classes are given the activity itself
 * and read or write its public fields and methods, such as currentUrl, isOfflineErrorShown,
 * pageCanScrollUp, customView and the URL checks. Deep links load at once. Shared text is stored
 * first and sent to the page as a DOM event only when an internal page has fully loaded.
 */
package com.zenvarix.app

import android.Manifest
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Rational
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import unnamed.AppBridge
import unnamed.AppWebViewClient
import unnamed.BackPressCallback
import unnamed.BlobBridge
import unnamed.DownloadBridge
import unnamed.DownloadRequest
import unnamed.FileDownloader
import unnamed.MainWebChromeClient
import unnamed.NetworkStateCallback
import unnamed.PipBridge
import unnamed.PipControlReceiver
import unnamed.ScrollBridge

class MainActivity : AppCompatActivity() {

    /**
     * Lazy, so getSharedPreferences is not called during construction, before the activity has a
     * base Context. It stores the last internal URL and the persisted first-launch prompt flag.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("app", MODE_PRIVATE) }

    lateinit var swipeRefresh: SwipeRefreshLayout
    lateinit var webView: WebView
    private lateinit var statusBarBackground: View

    @Volatile var pageCanScrollUp = false
    /**
     * A non-null customView means a fullscreen video view is showing. onUserLeaveHint uses that to
     * enter picture-in-picture.
     */
    @JvmField var customView: View? = null
    @JvmField var customViewCallback: WebChromeClient.CustomViewCallback? = null
    @JvmField var originalOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    /**
     * The pending file-chooser callback. fileChooserLauncher and onDestroy each send it a value
     * and then clear it, so it is answered once.
     */
    @JvmField var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * A page camera or microphone request held while the runtime permission dialog is open.
     * cameraPermissionLauncher settles it, and onDestroy denies any that is left.
     */
    @JvmField var pendingCameraRequest: PermissionRequest? = null
    private var notificationPromptedThisSession = false

    // Last internal https page the user was on.
    var lastValidUrl: String = HOME_URL
    @Volatile var currentUrl: String = HOME_URL
    @Volatile var isOfflineErrorShown = false

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var connectivityManager: ConnectivityManager? = null

    // A shared link waiting to be handed to the web page
    private var pendingSharedUrl: String? = null
    /**
     * An empty string means a plain share with no special action. See shareActionFor.
     */
    private var pendingShareAction: String = ""

    /**
     * Set just before PiP is requested. It is cleared when the mode change arrives or the request
     * fails, so the onPause and onStop during entry do not pause the WebView.
     */
    private var enteringPip = false
    private var pipReceiverRegistered = false

    /**
     * Added to the user agent in parentheses, for example "(Acme X1)" for manufacturer Acme and
     * model X1.
     */
    private val deviceInfo = "(${Build.MANUFACTURER} ${Build.MODEL})"

    /**
     * Registered as a property initializer because result launchers must be registered before the
     * activity reaches STARTED. parseResult turns the chooser result into a Uri array, or null
     * when cancelled.
     */
    @JvmField val fileChooserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            filePathCallback?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            )
            // Cleared after delivery so a later chooser cannot reuse a callback that has already
            // been consumed.
            filePathCallback = null
        }

    /**
     * The per-permission result map is ignored. grantableResources checks the current permission
     * state instead.
     */
    @JvmField val cameraPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { _ ->
            val pendingRequest = pendingCameraRequest
            // Taken and cleared first, so the held request is answered at most once.
            pendingCameraRequest = null
            if (pendingRequest == null) return@registerForActivityResult

            val grantable = grantableResources(pendingRequest)
            // Grants only what is now held. For example, a request for video and audio with only
            // CAMERA granted gets video capture alone. If nothing is held, the request is denied.
            if (grantable.isEmpty()) pendingRequest.deny()
            else pendingRequest.grant(grantable.toTypedArray())
        }

    /**
     * A refusal shows the explainer dialog only when a download triggered the prompt; a
     * first-launch refusal stays silent. The flag is reset after every result.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (!granted && notificationPromptFromDownload) showNotificationsOffDialog()
            notificationPromptFromDownload = false
        }

    /**
     * Built once with this activity and installed on the WebView in setupWebView. It is public so
     * other code can reach the same instance.
     */
    val chromeClient: WebChromeClient = MainWebChromeClient(this)

    /**
     * Registered from onCreate and unregistered in onDestroy. It receives the ACTION_MEDIA_CONTROL
     * broadcasts that the PiP buttons send.
     */
    private val pipReceiver = PipControlReceiver(this)

    companion object {
        // Third-party hosts treated as internal pages and filed under the video downloader folder
        private val VDA_ALLOWED_DOWNLOAD_HOSTS = listOf("savenow.to", "pinimg.com")

        // Hosts whose https links count as downloads ("*." also matches the bare domain).
        private val DOWNLOAD_HOSTS = listOf(
            "*.savenow.to",
            "*.pinimg.com",

            // -- video --
            "*.googlevideo.com",    // YouTube
            "*.ytimg.com",          // YouTube thumbnails
            "*.tiktokcdn.com", "*.tiktokcdn-us.com", "*.tiktokcdn-eu.com", // TikTok
            "*.tiktokv.com", "*.byteoversea.com", "*.ibytedtos.com", "*.muscdn.com", // TikTok
            "*.cdninstagram.com",   // Instagram media
            "*.fbcdn.net",          // Facebook media
            "*.twimg.com",          // X / Twitter media
            // -- audio --
            "*.sndcdn.com",         // SoundCloud
            "*.vimeocdn.com",       // Vimeo
            // -- Others --
            "*.media-imdb.com",     // IMDb images
            "*.media-amazon.com",
            // -- stream --
            "*.ttvnw.net",          // Twitch
            "*.twitchcdn.net",      // Twitch media
            "*.jtvnw.net",          // Twitch assets
            "clips-media-assets2.twitch.tv", // Twitch clips
        )

        // Internal paths that serve downloads.
        private val DOWNLOAD_PATHS = listOf("/tools/video-downloader/download")

        // KEY_LAST_URL is written in onPause and read back by loadLastUrlOrHome.
        // KEY_NOTIFICATIONS_PROMPTED makes the first-launch prompt happen once per install.
        private const val KEY_LAST_URL = "last_url"
        private const val KEY_NOTIFICATIONS_PROMPTED = "notifications_prompted"
        private const val HOME_URL = "https://nimbo.example"
        private const val OFFLINE_PAGE = "offline.html"
        private const val OFFLINE_URL = "file:///android_asset/offline.html"

        //Intent action for the PiP control receiver + its extra key.
        const val ACTION_MEDIA_CONTROL = "com.zenvarix.app.PIPECTRL"
        // Holds one of rewind, pause, play or fast_forward, as set in buildPiPActions.
        const val EXTRA_CONTROL_TYPE = "control_type"

        //Folders downloads are filed under.
        private const val FOLDER_VIDEO = "Nimbo/Video Downloader"
        // pickFolder returns one of these two values for each DownloadRequest.
        private const val FOLDER_DEFAULT = "Nimbo"

        //Resolves the PiP <video> element.
        const val VIDEO_REF = "(window.__pipVideo || document.querySelector('video.pip-video') || document.querySelector('video'))"

        //Blob/data "click-to-save": a delegated capture-phase listener catches
        //a[download] clicks on blob:/data: URLs (anything the page creates on the fly)
        const val DOWNLOAD_JS = """(function () {
  if (window.__ffSaveBlob) return;
  var CHUNK_BYTES = 3 * 512 * 1024;

  function toBase64(blob) {
    return new Promise(function (resolve, reject) {
      var reader = new FileReader();
      reader.onloadend = function () {
        var result = String(reader.result || '');
        resolve(result.substring(result.indexOf(',') + 1));
      };
      reader.onerror = function () { reject(reader.error); };
      reader.readAsDataURL(blob);
    });
  }

  window.__ffSaveBlob = async function (url, name, mimeHint) {
    var key = 'dl' + Date.now() + Math.random().toString(36).slice(2);
    try {
      var response = await fetch(url);
      var blob = await response.blob();
      var mime = blob.type || mimeHint || '';
      if (!AndroidDownloader.blobBegin(key, name || '', mime, blob.size)) return;
      for (var offset = 0; offset < blob.size; offset += CHUNK_BYTES) {
        var chunk = await toBase64(blob.slice(offset, offset + CHUNK_BYTES));
        if (!AndroidDownloader.blobChunk(key, chunk)) return;
      }
      AndroidDownloader.blobEnd(key);
    } catch (e) {
      AndroidDownloader.blobFail(key, String((e && e.message) || e));
    }
  };

  document.addEventListener('click', function (event) {
    var a = event.target && event.target.closest ? event.target.closest('a[download]') : null;
    if (!a) return;
    var href = a.href || '';
    if (href.indexOf('blob:') === 0 || href.indexOf('data:') === 0) {
      event.preventDefault();
      event.stopPropagation();
      window.__ffSaveBlob(href, a.getAttribute('download') || '', '');
    }
  }, true);
})();"""

        //Reports whether the page can scroll up, so pull-to-refresh only starts at the top.
        //A touch anywhere updates instantly; scroll events catch motion from
        //momentum / keyboard. Signal = some ancestor (up to, not incl.
        //documentElement) OR page itself has scrollTop > 0.
        const val SCROLL_JS = """(function () {
  if (window.__scrollBridge) return;
  window.__scrollBridge = true;

  function canScrollUp(el) {
    while (el && el !== document.documentElement) {
      if (el.scrollTop > 0) {
        var oy = getComputedStyle(el).overflowY;
        if (oy === 'auto' || oy === 'scroll' || el === document.body) return true;
      }
      el = el.parentElement;
    }
    return (document.scrollingElement || document.documentElement).scrollTop > 0;
  }

  function report(target) {
    AndroidScroll.setCanScrollUp(canScrollUp(target));
  }

  document.addEventListener('touchstart', function (e) { report(e.target); }, { passive: true, capture: true });
  document.addEventListener('scroll', function (e) {
    report(e.target === document ? document.body : e.target);
  }, { passive: true, capture: true });
})();"""
    }

    // ── ACTIVITY LIFECYCLE ────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the splash-screen library requires.
        installSplashScreen()

        super.onCreate(savedInstanceState)

        // Draw behind the system bars
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Transparent bars let the statusBarBackground view and the page show through. These
        // setters are deprecated on newer platforms, hence the suppression.
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.TRANSPARENT

        // The app paints under the cutout and gates content on the top inset
        if (Build.VERSION.SDK_INT >= 28) {
            // API 30 and later use ALWAYS, and 28–29 use SHORT_EDGES. The attributes are
            // reassigned only when they differ, so an unchanged window is not updated again.
            val cutoutMode = if (Build.VERSION.SDK_INT >= 30)
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            else
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES

            if (window.attributes.layoutInDisplayCutoutMode != cutoutMode) {
                window.attributes = window.attributes.also { it.layoutInDisplayCutoutMode = cutoutMode }
            }
        }

        // Turning off enforced contrast stops the system from drawing a translucent scrim behind
        // the transparent bars.
        if (Build.VERSION.SDK_INT >= 29) {
            @Suppress("DEPRECATION")
            window.isStatusBarContrastEnforced = false
        }

        if (Build.VERSION.SDK_INT >= 29) {
            @Suppress("DEPRECATION")
            window.isNavigationBarContrastEnforced = false
        }
        // Must come before the findViewById calls below, which would otherwise return null for
        // these lateinit views.
        setContentView(R.layout.activity_main)

        swipeRefresh = findViewById(R.id.swipeRefreshLayout)
        webView      = findViewById(R.id.webView)
        statusBarBackground = findViewById(R.id.statusBarBackground)

        // The order matters. The views must exist before insets and the WebView are configured,
        // and the WebView needs its clients and bridges before loadInitialPage loads anything.
        setupInsets()
        setupWebView()
        setupBackNavigation()
        setupNetworkMonitoring()
        registerPipReceiver()

        // Publish the download-notification channels up front
        FileDownloader.createNotificationChannels(applicationContext)

        //Restore the page on process restoration, else handle a cold-start link
        // (deep link / share) or open the last page / home
        loadInitialPage(savedInstanceState)

        //Ask for notification permission (Android 13+) once, right after first launch.
        window.decorView.post { askForNotificationsOnFirstLaunch() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the back/forward history so loadInitialPage can bring it back with restoreState
        // after the process is recreated.
        webView.saveState(outState)
    }

    override fun onPause() {
        super.onPause()

        // flush() writes cookie changes from the in-memory store to disk.
        CookieManager.getInstance().flush()

        // Only internal https pages are stored for the next cold start. URLs containing
        // share_link= are never stored.
        webView.url
            ?.takeIf { isInternalUrl(it) && !it.contains("share_link=") }
            ?.let { url -> prefs.edit { putString(KEY_LAST_URL, url) } }

        // Pause the WebView unless it is in (or entering) picture-in-picture
        if (!isInPictureInPictureMode && !enteringPip) {
            // WebView.onPause stops media and timers-driven work in the page. It is skipped in or
            // during PiP so the floating video keeps playing.
            webView.onPause()
        }
    }

    override fun onStop() {
        super.onStop()
        // Same guard as in onPause. A PiP window that outlives the activity's visibility keeps the
        // WebView running.
        if (!isInPictureInPictureMode && !enteringPip) {
            webView.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        // Resumes without conditions, which undoes a pause from either onPause or onStop.
        webView.onResume()

        // Hand a stashed shared link to the page now that we're back in front.
        deliverSharedLink()
    }

    /**
     * Releases what onCreate registered, then answers pending WebView callbacks so no chooser or
     * permission request is left open.
     */
    override fun onDestroy() {
        super.onDestroy()

        networkCallback?.let {
            // unregisterNetworkCallback throws if the callback is not registered. The exception is
            // ignored here.
            try { connectivityManager?.unregisterNetworkCallback(it) } catch (_: Exception) {}
        }
        networkCallback = null

        if (pipReceiverRegistered) {
            unregisterReceiver(pipReceiver)
            pipReceiverRegistered = false
        }

        // A null value tells the WebView that the file chooser was cancelled.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null

        pendingCameraRequest?.deny()
        pendingCameraRequest = null

        (webView.parent as? ViewGroup)?.removeView(webView)
        // Removed from its parent before destroy so the view tree no longer refers to it.
        webView.destroy()
    }

    //Handle an incoming link (deep link or a share): show the target page, or stash a
    //shared link for the page.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent from now on.
        setIntent(intent)

        // An unresolvable deep link is ignored. Any other intent is checked for shared text, and
        // onResume, which follows onNewIntent, then tries to deliver it.
        if (intent.action == Intent.ACTION_VIEW) {
            resolveDeepLink(intent.data)?.let { webView.loadUrl(it) }
        } else {
            captureSharedLink(intent)
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // A fullscreen video is showing: continue it in picture-in-picture
        if (customView != null) {
            // Passing true adds the rewind, play/pause and forward buttons to the PiP window.
            enterPip(true)
        }
    }

    // ── PICTURE-IN-PICTURE ────────────────────────────────────────
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The transition has ended, whichever way it went. Entering PiP resumes the WebView and
        // its timers. Leaving PiP while the activity is below STARTED means the window was closed
        // to the background, so the WebView is paused.
        enteringPip = false
        if (isInPictureInPictureMode) {
            webView.onResume()
            webView.resumeTimers()
        } else if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            // PiP closed while the activity is in the background
            webView.onPause()
        }
        // Tells the page its PiP state only if it defines window.setPip. The Kotlin Boolean is
        // inserted as the literal true or false.
        webView.evaluateJavascript("typeof window.setPip === 'function' && window.setPip($isInPictureInPictureMode)", null)
    }

    /**
     * Returns false when the device has no PiP feature, or when the system refuses or throws
     * IllegalStateException. enteringPip is set before the request so the onPause caused by entry
     * does not pause the WebView.
     */
    fun enterPip(withActions: Boolean): Boolean {
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return false
        enteringPip = true
        val entered = try {
            // Starts by assuming playback, so the middle button first shows Pause.
            enterPictureInPictureMode(pipParams(withActions, true))
        } catch (_: IllegalStateException) {
            false
        }
        if (!entered) enteringPip = false
        return entered
    }

    private fun pipParams(withActions: Boolean, isPlaying: Boolean): PictureInPictureParams {
        // The aspect ratio is a fixed 16:9. Buttons are added only when withActions is true, so
        // passing false removes them from the PiP window.
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
        if (withActions) {
            builder.setActions(buildPiPActions(isPlaying))
        }
        return builder.build()
    }

    private fun buildPiPActions(isPlaying: Boolean): List<RemoteAction> {
        // Each button broadcasts ACTION_MEDIA_CONTROL to this package only, carrying its control
        // name. Separate request codes keep the PendingIntents distinct: intents that differ only
        // in extras match each other, and FLAG_UPDATE_CURRENT would then overwrite one button's
        // extra with another's.
        fun action(controlType: String, icon: Int, title: String, requestCode: Int): RemoteAction {
            val intent = Intent(ACTION_MEDIA_CONTROL)
                .setPackage(packageName)
                .putExtra(EXTRA_CONTROL_TYPE, controlType)
            val broadcast = PendingIntent.getBroadcast(
                this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            return RemoteAction(Icon.createWithResource(this, icon), title, title, broadcast)
        }

        // Three buttons: rewind, then pause when playing or play when not, then forward.
        return listOf(
            action("rewind", android.R.drawable.ic_media_rew, "Rewind", 1),
            if (isPlaying) action("pause", android.R.drawable.ic_media_pause, "Pause", 2)
            else action("play", android.R.drawable.ic_media_play, "Play", 3),
            action("fast_forward", android.R.drawable.ic_media_ff, "Forward", 4),
        )
    }

    // Show the play/pause controls only while the page has a PiP video
    fun updatePiPActionControls(isPlaying: Boolean) {
        // Setting PiP params throws on a device without picture-in-picture.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        // The check is asynchronous. With no video on the page, the params carry no actions, which
        // hides the buttons.
        withPipVideo { hasVideo ->
            setPictureInPictureParams(pipParams(hasVideo, isPlaying))
        }
    }

    // Looks for the same video that the PiP controls drive (VIDEO_REF).
    fun withPipVideo(callback: (Boolean) -> Unit) {
        // The script returns a JSON boolean, so the callback gets the string "true" or "false".
        // Any other result, including null, counts as no video. document.contains excludes an
        // element that has been detached.
        webView.evaluateJavascript(
            "(function(){var v = $VIDEO_REF; return !!(v && document.contains(v));})()"
        ) { result -> callback(result == "true") }
    }

    private fun registerPipReceiver() {
        if (pipReceiverRegistered) return
        // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app, which matches the
        // setPackage on the PiP intents.
        ContextCompat.registerReceiver(
            this,
            pipReceiver,
            IntentFilter(ACTION_MEDIA_CONTROL),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        pipReceiverRegistered = true
    }

    //Stash a share/download-page link for later delivery to the page;
    private fun captureSharedLink(intent: Intent?): Boolean {
        if (intent?.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            val text = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
            if (text.isNotEmpty()) {
                pendingSharedUrl = text.split(Regex("\\s+"))
                    .firstOrNull { it.startsWith("http://") || it.startsWith("https://") }
                    ?: text
                // Example: a component "com.zenvarix.app.ShareDownload" gives "download"; any
                // other name gives "".
                pendingShareAction = shareActionFor(intent)
                return true
            }
        }
        return false
    }

    //Share action derived from the simple class name of the launching component
    private fun shareActionFor(intent: Intent): String =
        when (intent.component?.className?.substringAfterLast('.')) {
            "ShareDownload" -> "download"
            "ShareShort"    -> "short_link"
            else            -> ""
        }

    //Deliver the stashed link to the page, but only once the page has
    //finished loading and is still an internal page
    fun deliverSharedLink() {
        // Returns early and keeps the stored link while the page is loading or not internal, so a
        // later call can retry. A progress of 100 means the page has finished loading.
        val url = pendingSharedUrl ?: return
        // Wait until the current page has fully finished loading
        if (webView.progress < 100) return

        val current = webView.url
        if (!isInternalUrl(current)) return

        val action = pendingShareAction
        // Cleared before the dispatch so the same link is never sent twice.
        pendingSharedUrl = null
        pendingShareAction = ""

        // JSONObject.quote produces escaped JavaScript string literals, so quotes in the URL
        // cannot end the event script early. Page code must listen on window for
        // sharedLinkReceived to get the link.
        webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('sharedLinkReceived', { detail: { url: ${JSONObject.quote(url)}, action: ${JSONObject.quote(action)} } }));",
            null
        )
    }

    // ── INSETS ────────────────────────────────────────────────────
    private fun setupInsets() {
        // Dark status-bar icons
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true

        // Sets the background view's height to the status-bar inset; an inset top of 96 px gives a
        // 96 px view. The insets are returned unconsumed so other views can still use them.
        ViewCompat.setOnApplyWindowInsetsListener(statusBarBackground) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
            view.layoutParams = view.layoutParams.apply { height = insets.top }
            windowInsets
        }

        //Keep the WebView below the status bar by padding its top edge.
        ViewCompat.setOnApplyWindowInsetsListener(swipeRefresh) { view, windowInsets ->
            val top = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // Only the top is padded. Left, right and bottom padding are set to zero, so the page
            // extends under the navigation bar.
            view.setPadding(0, top, 0, 0)
            windowInsets
        }
    }

    // ── BACK NAVIGATION ───────────────────────────────────────────
    private fun setupBackNavigation() {
        // Tied to this activity's lifecycle, so the callback handles back presses only while the
        // activity is started.
        onBackPressedDispatcher.addCallback(this, BackPressCallback(this))
    }

    // ── NETWORK ───────────────────────────────────────────────────
    private fun setupNetworkMonitoring() {
        // Without a ConnectivityManager no callback is registered, and onDestroy has nothing to
        // remove. The default-network callback follows whichever network the app is currently
        // using.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        connectivityManager = cm
        val cb = NetworkStateCallback(this)
        networkCallback = cb
        cm.registerDefaultNetworkCallback(cb)
    }

    // ── WEBVIEW ───────────────────────────────────────────────────
    private fun setupWebView() {
        // If versionName is null or the lookup throws, the value falls back to "0". The user agent
        // then ends with that version followed by deviceInfo.
        val versionName = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (_: Exception) { null } ?: "0"

        // JavaScript must be on for the injected scripts and bridges. File and content URL access
        // are off. Media may autoplay without a tap.
        webView.settings.apply {
            javaScriptEnabled               = true
            domStorageEnabled               = true
            allowFileAccess                 = false
            allowContentAccess              = false
            mediaPlaybackRequiresUserGesture = false

            userAgentString = "$userAgentString NimboApp/$versionName $deviceInfo"
        }

        //Allow cookies
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are enabled for this WebView specifically.
            setAcceptThirdPartyCookies(webView, true)
        }

        //Pull-to-refresh
        swipeRefresh.apply {
            // The child-scroll callback below blocks the pull whenever it returns true. A refresh
            // therefore starts only when neither the WebView itself nor an inner element reported
            // by SCROLL_JS can scroll up.
            setProgressBackgroundColorSchemeResource(R.color.blue_violet_primary)
            setColorSchemeResources(android.R.color.white)

            // Defer to the page's scroll first, let pull-to-refresh wait at the very top
            setOnChildScrollUpCallback { _, _ -> webView.canScrollVertically(-1) || pageCanScrollUp }

            setOnRefreshListener {
                // From the offline state reopen the last page the user was seeing,
                // otherwise just reload
                val showingOffline = isOfflineErrorShown || currentUrl.contains(OFFLINE_PAGE)
                // Reloading would only reload the offline asset, so the last valid page is loaded
                // instead.
                if (showingOffline) reloadLastPage() else webView.reload()
            }
        }

        // One DownloadBridge instance is exposed under two names: AndroidDownloader, which
        // DOWNLOAD_JS calls, and Android. BlobBridge wraps the same instance, so all three reach
        // one object.
        val downloadBridge = DownloadBridge(this)
        webView.addJavascriptInterface(downloadBridge, "AndroidDownloader")
        webView.addJavascriptInterface(downloadBridge, "Android")
        webView.addJavascriptInterface(BlobBridge(downloadBridge), "BlobBridge")
        webView.addJavascriptInterface(ScrollBridge(this), "AndroidScroll")
        webView.addJavascriptInterface(PipBridge(this), "AndroidPiP")
        webView.addJavascriptInterface(AppBridge(this), "AndroidBridge")

        // Page navigation decisions go to AppWebViewClient, and fullscreen video, file choosers
        // and permissions go to chromeClient.
        webView.webViewClient = AppWebViewClient(this)
        webView.webChromeClient = chromeClient

        // The fifth argument, the content length, is dropped.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            onDownloadRequested(url, userAgent, contentDisposition, mimeType)
        }
    }

    /**
     * Clears the offline flag before loading. A blank lastValidUrl falls back to the home URL.
     */
    fun reloadLastPage() {
        isOfflineErrorShown = false
        val target = lastValidUrl.ifBlank { HOME_URL }
        webView.loadUrl(target)
    }

    // ── IMMERSIVE MODE ────────────────────────────────────────────
    override fun setImmersive(enabled: Boolean) {
        // Enabling hides the status and navigation bars; a swipe from the edge shows them briefly
        // before they hide again. Disabling shows the bars and leaves the swipe behaviour as it
        // was.
        WindowInsetsControllerCompat(window, window.decorView).apply {
            if (enabled) {
                hide(WindowInsetsCompat.Type.systemBars())
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // ── DOWNLOADS ────────────────────────────────────────────────
    private fun onDownloadRequested(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        // Page-generated
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            // blob: and data: URLs exist only inside the page, so the page itself reads them (see
            // saveFromPage).
            saveFromPage(url, contentDisposition, mimeType)
            return
        }

        // Any other scheme is refused with a toast and never reaches the download service.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            Toast.makeText(this, "This download link isn't supported", Toast.LENGTH_SHORT).show()
            return
        }
        // May show the permission prompt or the explainer dialog, but the download starts
        // regardless.
        ensureNotificationsOrExplain()
        val referer = webView.url
        // The current page is sent as the referer and also decides the folder.
        val download = DownloadRequest(
            url                = url,
            userAgent          = userAgent,
            contentDisposition = contentDisposition,
            mimeType           = mimeType,
            referer            = referer,
            parentFolder       = pickFolder(referer)
        )
        FileDownloader.startDownloadService(this, download)
    }

    //Saves a blob:/data: URL by reading it in the page and streaming it to AndroidDownloader.
    fun saveFromPage(url: String, contentDisposition: String?, mimeType: String?) {
        // resolveFileName is given application/octet-stream when no MIME type is known. The script
        // still gets the original type, or an empty string, so the blob's own type takes
        // precedence in the page.
        val suggestedName = FileDownloader.resolveFileName(url, contentDisposition, mimeType ?: "application/octet-stream")
        // DOWNLOAD_JS is sent with every call; its __ffSaveBlob guard makes repeat injections do
        // nothing. The script sends the blob in slices of 3 × 512 × 1024 = 1,572,864 bytes. That
        // is a multiple of 3, so each slice base64-encodes without padding and the pieces join
        // cleanly. A 4,194,304-byte blob gives two full slices and one of 1,048,576 bytes. A false
        // return from blobBegin or blobChunk stops the transfer.
        webView.evaluateJavascript("$DOWNLOAD_JS\nwindow.__ffSaveBlob(${JSONObject.quote(url)}, ${JSONObject.quote(suggestedName)}, ${JSONObject.quote(mimeType ?: "")});", null)
    }

    //Downloads a file the page resolved, natively through FileDownloader.
    fun startHostedDownload(url: String, filename: String?, sourceUrl: String? = null) {
        //Make sure notifications are on, explaining once if not.
        ensureNotificationsOrExplain()

        // A null or blank filename gives no disposition. Otherwise double quotes are removed so
        // the header stays well formed: my "clip".mp4 becomes attachment; filename="my clip.mp4".
        val name = filename?.takeIf { it.isNotBlank() }
        val disposition = name?.let { raw ->
            val safe = raw.replace("\"", "")
            "attachment; filename=\"$safe\""
        }

        // The referer here is the page-supplied sourceUrl, while the folder still comes from the
        // current WebView page.
        val download = DownloadRequest(
            url                = url,
            userAgent          = webView.settings.userAgentString,
            contentDisposition = disposition,
            mimeType           = null,
            referer            = sourceUrl,
            parentFolder       = pickFolder(webView.url),
        )
        FileDownloader.startDownloadService(this, download)
    }

    /**
     * Returns the video folder when the page URL or fallbackName contains "/video-downloader"
     * (case-insensitive), or when either parses to a listed host or one of its subdomains. A page
     * at /tools/video-downloader/x gives FOLDER_VIDEO. A bare file name as fallbackName parses
     * with no host, so only its text is checked.
     */
    fun pickFolder(pageUrl: String?, fallbackName: String? = null): String {
        val signals = ((pageUrl.orEmpty() + " " + fallbackName.orEmpty())).lowercase()
        val extHost = pageUrl?.let { Uri.parse(it).host }
        val resolverHost = fallbackName?.let { Uri.parse(it).host }
        val isVideoDownloader =
            signals.contains("/video-downloader") ||
                    isAllowedDownloadHost(extHost) ||
                    isAllowedDownloadHost(resolverHost)
        return if (isVideoDownloader) FOLDER_VIDEO else FOLDER_DEFAULT
    }

    // ── PERMISSIONS ───────────────────────────────────────────────
    // The capture resources of a page request that the app already holds permission for
    fun grantableResources(request: PermissionRequest): List<String> {
        // Checks each resource against the matching runtime permission. Resources the page did not
        // request are never added.
        val list = ArrayList<String>()
        if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            && hasPermission(Manifest.permission.CAMERA)) {
            list.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        }
        if (request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
            && hasPermission(Manifest.permission.RECORD_AUDIO)) {
            list.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        }
        return list
    }

    // ── PROGRESSIVE NOTIFICATION PROMPT ──────────────────────────

    // The one-time prompt fired right after the app first opens
    private fun askForNotificationsOnFirstLaunch() {
        // Only API 33 and later have a runtime notification permission. The prompt is skipped if
        // the permission is already granted or the persisted flag shows it was asked before.
        if (Build.VERSION.SDK_INT < 33) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) return

        if (prefs.getBoolean(KEY_NOTIFICATIONS_PROMPTED, false)) return
        // The flag is saved before launching, so the first-launch prompt is never repeated even if
        // dismissed. Marking the session also stops a download from asking again in this run.
        prefs.edit { putBoolean(KEY_NOTIFICATIONS_PROMPTED, true) }
        notificationPromptedThisSession = true

        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    // Checked at download time: asks once per session, else shows the explainer
    fun ensureNotificationsOrExplain() {
        // If notifications are enabled, nothing happens. On API 33 and later, the first call in a
        // session without the permission opens the system prompt, flagged as download-triggered so
        // a refusal leads to the dialog. Every other case goes straight to the dialog, including
        // older versions where notifications were turned off in settings.
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) return
        if (Build.VERSION.SDK_INT >= 33
            && !notificationPromptedThisSession
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            // First download of the session & permission still not asked
            notificationPromptedThisSession = true
            notificationPromptFromDownload = true
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        showNotificationsOffDialog()
    }

    /**
     * Set by ensureNotificationsOrExplain and reset by notificationPermissionLauncher after every
     * result.
     */
    private var notificationPromptFromDownload = false

    // The "notifications are off" dialog
    private var notificationDialogShown = false

    private fun showNotificationsOffDialog() {
        // Shown at most once per activity instance. It is skipped while the activity is finishing
        // or destroyed, since its window can no longer host a dialog.
        if (isFinishing || isDestroyed || notificationDialogShown) return
        notificationDialogShown = true
        AlertDialog.Builder(this)
            .setTitle("Notifications are off")
            .setMessage("Without notifications you won't see download progress or know when a file is ready. Downloads still run in the background.")
            .setPositiveButton("Open settings") { _, _ -> openNotificationSettings() }
            .setNegativeButton("Not now", null)
            .create()
            .show()
    }

    // Deep-link straight to this app's notification settings
    private fun openNotificationSettings() {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        // If no settings screen can handle the intent, the failure is ignored.
        try { startActivity(intent) } catch (_: Exception) { }
    }

    // ── HOST HELPERS ──────────────────────────────────────────────────

    fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun isAllowedDownloadHost(host: String?): Boolean {
        // Matches the exact host or a subdomain. The leading dot stops a host that merely ends
        // with a listed name, without a dot before it, from matching.
        val h = host?.lowercase()?.trim() ?: return false
        return VDA_ALLOWED_DOWNLOAD_HOSTS.any { h == it || h.endsWith(".$it") }
    }

    fun isInternalHost(host: String?): Boolean {
        val h = host?.lowercase() ?: return false
        // The home domain, its subdomains and the allowed download hosts all count as internal.
        return h == "nimbo.example" || h.endsWith(".nimbo.example") || isAllowedDownloadHost(h)
    }

    fun isDownloadUrl(uri: Uri): Boolean {
        // Patterns starting with *. match the bare domain or any subdomain, and other patterns
        // need an exact match. For *.cdn.test, cdn.test and a.b.cdn.test match, but xcdn.test does
        // not. Non-https URLs are never treated as downloads.
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        val host = uri.host?.lowercase() ?: return false
        return DOWNLOAD_HOSTS.any { if (it.startsWith("*.")) (host == it.substring(2) || host.endsWith(".${it.substring(2)}")) else host == it }
    }

    fun isDownloadEndpoint(uri: Uri): Boolean {
        // Both the host and the path prefix must match, so a download path on an external host
        // does not count.
        if (!isInternalHost(uri.host)) return false
        val path = uri.path.orEmpty()
        return DOWNLOAD_PATHS.any { path.startsWith(it) }
    }

    //True for https URLs on an internal host or an allowed download host
    fun isInternalUrl(url: String?): Boolean = url?.let { u ->
        val uri = u.toUri()
        // A null URL yields null, which is not equal to true, so the result is false. http URLs
        // are never internal.
        uri.scheme.equals("https", ignoreCase = true) && isInternalHost(uri.host)
    } == true

    // ── DEEP LINK ─────────────────────────────────────────────────
    //Map the app's custom scheme to the matching https page; internal https links pass through.
    fun resolveDeepLink(uri: Uri?): String? {
        if (uri == null) return null
        return when (uri.scheme?.lowercase()) {
            "zenvarix" -> {
                val host  = uri.host.orEmpty()
                // The encoded forms keep escapes such as %26 in the query as they were sent.
                val path  = uri.encodedPath.orEmpty()
                val query = uri.encodedQuery?.let { "?$it" }.orEmpty()
                "$HOME_URL/$host$path$query"
            }
            "https" -> {
                if (isInternalHost(uri.host)) uri.toString() else null
            }
            else -> null
        }
    }

    // ── EXTERNAL URL ─────────────────────────────────────────────
    //Hand the intent to another app; always reports the link as handled.
    fun openExternally(intent: Intent): Boolean {
        // Returns true even when no app can open the link; the user then sees a toast instead.
        try {
            startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(this, "No app found to open this link", Toast.LENGTH_SHORT).show()
        }
        return true
    }

    // ── HELPERS ───────────────────────────────────────────────────
    private fun loadInitialPage(savedInstanceState: Bundle?) {
        // restoreState returns null when nothing usable was saved, and the code then falls
        // through. After a successful restore, the launching intent is not examined again.
        if (savedInstanceState != null && webView.restoreState(savedInstanceState) != null) {
            // Restored WebView history
            return
        }
        // A resolved deep link takes precedence over the saved page. Shared text is stored for
        // deliverSharedLink while the last URL or the home page loads.
        val startUrl = if (intent?.action == Intent.ACTION_VIEW) resolveDeepLink(intent.data) else null
        captureSharedLink(intent)
        webView.loadUrl(startUrl ?: loadLastUrlOrHome())
    }

    private fun loadLastUrlOrHome(): String {
        //Resume the saved page if it is still an internal URL.
        val saved = prefs.getString(KEY_LAST_URL, null)
        // The saved value is checked again, so only an internal https URL is reopened; anything
        // else falls back to the home URL.
        return if (saved != null && isInternalUrl(saved)) saved else HOME_URL
    }
}
