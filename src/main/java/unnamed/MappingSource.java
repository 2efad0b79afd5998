package unnamed;

public final class MappingSource {
    public final Object itemSource;
    public final Object mapper;

    public MappingSource(Object itemSource, Object mapper) {
        this.itemSource = itemSource;
        this.mapper = mapper;
    }
}
