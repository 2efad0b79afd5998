/*
 * Iterator over nothing: hasNext always reports false and next returns null.
 */
package unnamed;

import java.util.Iterator;

public final class EmptyIterator extends IteratorBase implements Iterator {

    @Override
    public final Object next() {
        return null;
    }

    @Override
    public final boolean hasNext() {
        return false;
    }
}
