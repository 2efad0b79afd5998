/*
 * Supplies a current reading as a long through elapsedNow.
 */
package unnamed;

public interface TimeSource {
    long elapsedNow();
}
