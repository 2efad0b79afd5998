/*
 * A second JavaScript name for the page-made file calls. Each method passes its arguments
 * unchanged to the shared DownloadBridge and returns that bridge's result.
 */
package unnamed;

import android.webkit.JavascriptInterface;

/** "BlobBridge": the same page-made file calls as AndroidDownloader, on its download state. */
public final class BlobBridge {
    public final DownloadBridge downloads;

    public BlobBridge(DownloadBridge downloads) {
        this.downloads = downloads;
    }

    @JavascriptInterface
    public boolean blobBegin(String key, String name, String mime, long size) {
        // The begin, chunk and end or fail calls of one file must use the same key, because the
        // key is all that DownloadBridge passes on to identify the download.
        return downloads.blobBegin(key, name, mime, size);
    }

    @JavascriptInterface
    public boolean blobChunk(String key, String base64) {
        return downloads.blobChunk(key, base64);
    }

    @JavascriptInterface
    public void blobEnd(String key) {
        downloads.blobEnd(key);
    }

    @JavascriptInterface
    public void blobFail(String key, String message) {
        downloads.blobFail(key, message);
    }
}
