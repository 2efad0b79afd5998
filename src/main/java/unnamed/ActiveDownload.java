/*
 * Per-download state for a page-fed file. It holds a fixed id, name, expected size, sink and
 * notifier, plus received and lastUpdate, the only fields that change while chunks are written.
 */
package unnamed;

/** A page-fed download between beginDownload and finishDownload/failDownload. */
public final class ActiveDownload {
    public final int id;
    public final String fileName;
    public final long totalSize;
    public final DownloadSink sink;
    public final DownloadNotifier notifier;
    public long received;
    public long lastUpdate;

    public ActiveDownload(int id, String fileName, long totalSize, DownloadSink sink,
            DownloadNotifier notifier) {
        this.id = id;
        this.fileName = fileName;
        this.totalSize = totalSize;
        this.sink = sink;
        this.notifier = notifier;
    }
}
