/*
 * Keeps a single StreamResource reference and adds no behaviour.
 */
package unnamed;

public final class ResourceHolder {
    public final StreamResource resource;

    public ResourceHolder(StreamResource resource) {
        this.resource = resource;
    }
}
