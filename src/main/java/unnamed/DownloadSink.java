/*
 * Pairs a download's MediaStore uri with the stream that writes it and the PendingFlagUpdater that
 * publishes it. discard is the failure path and removes the row through the updater's resolver.
 */
package unnamed;

import android.net.Uri;

import java.io.OutputStream;

/** The pending MediaStore row a download is written to, and its open stream. */
public final class DownloadSink {
    public final String name;
    public final String mime;
    public final Uri uri;
    public final OutputStream stream;
    public final PendingFlagUpdater finisher;

    public DownloadSink(String name, String mime, Uri uri, OutputStream stream,
            PendingFlagUpdater finisher) {
        this.name = name;
        this.mime = mime;
        this.uri = uri;
        this.stream = stream;
        this.finisher = finisher;
    }

    /** Drops the partial file: closes the stream quietly and deletes the row with its bytes. */
    public void discard() {
        try {
            stream.close();
        } catch (Exception ignored) {
            // the file is deleted anyway
        }
        // The delete runs even when close failed, so a failed download leaves no partial entry.
        finisher.resolver.delete(uri, null, null);
    }
}
