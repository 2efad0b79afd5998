/*
 * Holds a single-entry attribute ID array for reading styled attributes.
 */
package unnamed;

public abstract class StyleableAttrs {
    public static final int[] attrIds = {2130904238};
}
