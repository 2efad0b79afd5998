/*
 * Marker interface implemented by the legacy and modern scroll helpers.
 */
package unnamed;

public interface ScrollHelper {}
