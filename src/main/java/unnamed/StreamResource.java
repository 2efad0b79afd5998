/*
 * Wraps a Closeable; close() forwards to it and lets its IOException pass through.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;

public final class StreamResource {
    public final Closeable stream;

    public StreamResource(Closeable stream) {
        this.stream = stream;
    }

    public void close() throws IOException {
        this.stream.close();
    }
}
