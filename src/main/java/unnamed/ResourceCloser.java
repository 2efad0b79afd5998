/*
 * Closes a ResourceHolder's resource, so it works in try-with-resources; an IOException
 * propagates.
 */
package unnamed;

import java.io.IOException;

public final class ResourceCloser implements AutoCloseable {
    public final ResourceHolder source;
    public ResourceCloser(ResourceHolder source) {
        this.source = source;
    }

    @Override
    public void close() throws IOException {
        source.resource.close();
    }
}
