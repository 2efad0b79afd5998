/*
 * Pairs a long offset with another Duration and computes nothing itself.
 */
package unnamed;

public final class ScaledDuration implements Duration {
    public final long offset;
    public final Duration duration;

    public ScaledDuration(long offset, Duration duration) {
        this.offset = offset;
        this.duration = duration;
    }
}
