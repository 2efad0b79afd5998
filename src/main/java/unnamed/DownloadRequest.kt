package unnamed

import android.content.Context
import android.content.Intent
import com.zenvarix.app.DownloadService

/** One download asked for by the page; Java callers read the fields directly. */
class DownloadRequest(
    @JvmField val url: String,
    @JvmField val userAgent: String?,
    @JvmField val contentDisposition: String?,
    @JvmField val mimeType: String?,
    @JvmField val referer: String?,
    @JvmField val parentFolder: String,
) {
    /** The DOWNLOAD_START intent carrying this request as the extras DownloadService reads. */
    fun createServiceIntent(context: Context): Intent =
        Intent(context, DownloadService::class.java)
            .setAction("com.zenvarix.app.action.DOWNLOAD_START")
            .putExtra("url", url)
            .putExtra("user_agent", userAgent)
            .putExtra("content_disposition", contentDisposition)
            .putExtra("mime_type", mimeType)
            .putExtra("referer", referer)
            .putExtra("folder", parentFolder)
}
