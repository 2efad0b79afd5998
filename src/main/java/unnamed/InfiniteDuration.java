/*
 * Duration implementation with no fields or methods.
 */
package unnamed;

public final class InfiniteDuration implements Duration {}
