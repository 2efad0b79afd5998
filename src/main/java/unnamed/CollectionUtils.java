/*
 * Copies an array into a new ArrayList on each call and skips nulls; an empty or all-null array
 * gives an empty list.
 */
package unnamed;

import java.util.ArrayList;

/** The non-null elements of an array, in order. */
public final class CollectionUtils {

    public static <T> ArrayList<T> listOfNotNull(T[] items) {
        ArrayList<T> list = new ArrayList<>();
        for (T item : items) {
            if (item != null) list.add(item);
        }
        return list;
    }
}
