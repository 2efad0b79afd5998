package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/**
 * Publishes a download's MediaStore row once its bytes are all written. The kind byte only tells
 * a sink's two updaters apart; nothing reads it.
 */
public final class PendingFlagUpdater {
    public final ContentResolver resolver;
    public final Uri uri;

    public PendingFlagUpdater(ContentResolver resolver, Uri uri, byte kind) {
        this.resolver = resolver;
        this.uri = uri;
    }

    public void clearPending() {
        ContentValues values = new ContentValues();
        values.put("is_pending", 0);
        resolver.update(uri, values, null, null);
    }
}
