/*
 * Walks a source's items lazily, passing each one through the source's mapper as it is returned;
 * hasNext defers to the underlying iterator.
 */
package unnamed;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class MappingIterator implements Iterator, KMappedMarker {
    public final MappingSource source;
    public final Iterator sourceIterator;

    public MappingIterator(MappingSource mappingSource) {
        this.source = mappingSource;
        this.sourceIterator = mappingSource.itemSource.iterator();
    }

    @Override
    public final boolean hasNext() {
        return this.sourceIterator.hasNext();
    }

    @Override
    public final Object next() {
        // Mapping happens on each call rather than in advance, so the mapper runs once per element
        // read.
        return this.source.mapper.apply(this.sourceIterator.next());
    }

    @Override
    public final void remove() {
        // Removal is refused, so the source's items cannot change through this iterator.
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
