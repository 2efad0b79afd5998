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

    /** The second updater (kind 1) is not kept: discard deletes through the finisher's resolver. */
    public DownloadSink(String name, String mime, Uri uri, OutputStream stream,
            PendingFlagUpdater finisher, PendingFlagUpdater unused) {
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
        finisher.resolver.delete(uri, null, null);
    }
}
