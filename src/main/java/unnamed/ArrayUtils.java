/*
 * Linear membership test on a string array, where a null element matches a null value through
 * Objects.equals.
 */
package unnamed;

import java.util.Objects;

public final class ArrayUtils {
    public static boolean contains(String[] array, String value) {
        for (String item : array) {
            if (Objects.equals(item, value)) {
                return true;
            }
        }
        return false;
    }
}
