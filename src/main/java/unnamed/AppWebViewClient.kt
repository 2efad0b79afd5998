/*
 * Routes the WebView's navigation and page-lifecycle events to the hosting activity. Main-frame
 * navigations are either sent to another app, saved, resolved as a deep link, downloaded, or left
 * for the WebView to load. The finish and error callbacks share lastFailedUrl with the activity's
 * lastValidUrl and isOfflineErrorShown, so a failed page shows a bundled offline page while the
 * failed address is kept for a retry. A crashed renderer makes the activity recreate itself.
 */
package unnamed

import android.content.Intent
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.zenvarix.app.MainActivity

import java.util.Locale

class AppWebViewClient(val activity: MainActivity) : WebViewClient() {

    // The main-frame URL that last failed: WebView reports it finished right after its error.
    private var lastFailedUrl: String? = null

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subframe navigations are never intercepted; returning false lets the WebView load them
        // itself.
        if (!request.isForMainFrame) return false

        val uri = request.url
        // Locale.ROOT makes the match independent of the device language, so "MAILTO" matches
        // "mailto". A null scheme matches no branch and falls through to the checks below.
        val scheme = uri.scheme?.lowercase(Locale.ROOT)

        when (scheme) {
            "mailto" -> return activity.openExternally(Intent(Intent.ACTION_SENDTO, uri))
            "tel" -> return activity.openExternally(Intent(Intent.ACTION_DIAL, uri))
            "blob", "data" -> {
                // The whole URI is passed as text, with no extra details, and true keeps the
                // WebView from navigating to it.
                activity.saveFromPage(uri.toString(), null, null)
                return true
            }
            "zenvarix" -> {
                // When resolveDeepLink returns null nothing is loaded. Either way, true stops the
                // WebView from loading the custom URI itself.
                activity.resolveDeepLink(uri)?.let { view.loadUrl(it) }
                return true
            }
        }

        // These checks come before the host check, so a download URL on an outside host is still
        // downloaded rather than opened externally.
        if (activity.isDownloadEndpoint(uri) || activity.isDownloadUrl(uri)) {
            activity.startHostedDownload(uri.toString(), null)
            return true
        }

        if (!activity.isInternalHost(uri.host)) {
            return activity.openExternally(Intent(Intent.ACTION_VIEW, uri))
        }

        // Internal hosts load inside the WebView.
        return false
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        // Keep track of where the WebView actually is.
        activity.currentUrl = url
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Fire-and-forget: no result callback is needed.
        view.evaluateJavascript(MainActivity.SCROLL_JS, null)
        view.evaluateJavascript(MainActivity.DOWNLOAD_JS, null)

        // Skipping the offline page, and the finish reported for a failed page, keeps lastValidUrl
        // pointing at the page to retry and the offline state set.
        val onOfflinePage = url.contains("offline.html")
        // Example: page A fails, so lastFailedUrl becomes A and offline.html loads. The finish
        // reported for A then only clears lastFailedUrl, and the finish for offline.html is
        // skipped, so lastValidUrl stays A.
        if (url == lastFailedUrl) {
            lastFailedUrl = null
        } else if (!onOfflinePage) {
            activity.lastValidUrl = url
            activity.isOfflineErrorShown = false
        }
        activity.swipeRefresh.isRefreshing = false
        activity.deliverSharedLink()
    }
    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)

        if (!request.isForMainFrame) return

        val failedUrl = request.url.toString()

        // Returning here when the offline page itself fails avoids reloading it in a loop.
        if (failedUrl.contains("offline.html")) return

        // Only internal URLs become the retry target. A failed outside URL leaves lastValidUrl as
        // it was.
        if (activity.isInternalUrl(failedUrl)) {
            activity.lastValidUrl = failedUrl
        }

        lastFailedUrl = failedUrl
        activity.isOfflineErrorShown = true
        activity.swipeRefresh.isRefreshing = false
        view.loadUrl("file:///android_asset/offline.html")
    }
    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail
    ): Boolean {

        activity.isOfflineErrorShown = false

        activity.recreate()

        // True tells the WebView the crash was handled, so the app process is not killed with the
        // renderer.
        return true
    }
}
