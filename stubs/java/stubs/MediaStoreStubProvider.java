// Stands in for the device's MediaStore provider (authority "media"), which Robolectric lacks: it
// answers MediaStore.Downloads.EXTERNAL_CONTENT_URI. Tests register it with
// Robolectric.setupContentProvider(MediaStoreStubProvider.class, MediaStore.AUTHORITY).
// Rows are kept in memory and their bytes in files. A row's streams are handed to
// ContentResolver.openOutputStream/openInputStream through Robolectric's stream suppliers, as
// file descriptors need java.io opened to reflection. Queries leave out pending rows unless the
// Uri went through MediaStore.setIncludePending; selections and sort orders are ignored.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public final class MediaStoreStubProvider extends ContentProvider {
    private static final String[] COLUMNS =
            {"_id", "_display_name", "mime_type", "relative_path", "is_pending"};
    private final Map<Long, ContentValues> rows = new TreeMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private File file(long id) {
        return new File(getContext().getCacheDir(), "media-" + id);
    }

    /** A stream on the row's bytes; none (null) once the row is deleted. */
    private synchronized FileOutputStream writer(long id) {
        try {
            return rows.containsKey(id) ? new FileOutputStream(file(id)) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private synchronized FileInputStream reader(long id) {
        try {
            return rows.containsKey(id) ? new FileInputStream(file(id)) : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        row.put("_id", id);
        rows.put(id, row);
        Uri item = ContentUris.withAppendedId(uri, id);
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item,
                () -> writer(id));
        shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(item,
                () -> reader(id));
        return item;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        long id = ContentUris.parseId(uri);
        file(id).delete();
        return rows.remove(id) == null ? 0 : 1;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        // Every row that passes the pending filter comes back with all five columns. The
        // projection and any row id in the Uri are ignored. The real MediaStore returns only the
        // projected columns and, for an item Uri, only that row.
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (ContentValues row : rows.values()) {
            if (!MediaStore.getIncludePending(uri) && Integer.valueOf(1).equals(row.getAsInteger("is_pending"))) continue;
            Object[] values = new Object[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) values[i] = row.get(COLUMNS[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
