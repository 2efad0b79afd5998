/*
 * ScrollHelper implementation with no state or behaviour.
 */
package unnamed;

public final class LegacyScrollHelper implements ScrollHelper {}
