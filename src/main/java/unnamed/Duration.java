/*
 * Marker interface for duration values; it declares no members.
 */
package unnamed;

public interface Duration {}
