/*
 * Clears the MediaStore is_pending column for one uri through its resolver; DownloadSink.discard
 * also uses this resolver to delete the row.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/** Publishes a download's MediaStore row once its bytes are all written. */
public final class PendingFlagUpdater {
    public final ContentResolver resolver;
    public final Uri uri;

    public PendingFlagUpdater(ContentResolver resolver, Uri uri) {
        this.resolver = resolver;
        this.uri = uri;
    }

    public void clearPending() {
        ContentValues values = new ContentValues();
        // At 0 the item becomes visible to other apps; while it is 1, only the owning app sees it.
        values.put("is_pending", 0);
        resolver.update(uri, values, null, null);
    }
}
