/*
 * Holds an ItemSource together with an ElementMapper and applies neither itself.
 */
package unnamed;

public final class MappingSource {
    public final ItemSource itemSource;
    public final ElementMapper mapper;

    public MappingSource(ItemSource itemSource, ElementMapper mapper) {
        this.itemSource = itemSource;
        this.mapper = mapper;
    }
}
