/*
 * Empty abstract base class with no state or methods.
 */
package unnamed;

public abstract class IteratorBase {}
