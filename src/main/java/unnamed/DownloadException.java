/*
 * Checked exception whose only constructor takes the message.
 */
package unnamed;

/** A download failure whose message is shown to the user as it is. */
public final class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }
}
