/*
 * Maps one element to another, with both typed as Object.
 */
package unnamed;

public interface ElementMapper {
    Object apply(Object element);
}
