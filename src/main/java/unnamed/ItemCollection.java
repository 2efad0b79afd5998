/*
 * Keeps a mutable list of items together with the owner it was created for; iterating walks that
 * list directly.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public final class ItemCollection implements Iterable {
    public final ArrayList items = new ArrayList();
    public final ItemOwner owner;

    public ItemCollection(ItemOwner itemOwner) {
        this.owner = itemOwner;
    }

    @Override
    public final Iterator iterator() {
        return this.items.iterator();
    }
}
