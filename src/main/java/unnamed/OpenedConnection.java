/*
 * Holds both results of opening a download: the connection to stream from and the name suggested
 * by a header.
 */
package unnamed;

import java.net.HttpURLConnection;

/** The 2xx connection at the end of the redirects, with a Content-Disposition seen on the way. */
public final class OpenedConnection {
    public final HttpURLConnection connection;
    public final String suggestedName;

    public OpenedConnection(HttpURLConnection connection, String suggestedName) {
        this.connection = connection;
        this.suggestedName = suggestedName;
    }
}
