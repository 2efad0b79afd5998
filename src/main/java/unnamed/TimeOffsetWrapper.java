/*
 * Offsets a duration by the negated current elapsed reading of a time source, using a
 * ScaledDuration; infinite durations pass through unchanged.
 */
package unnamed;

public final class TimeOffsetWrapper {
    public final TimeSource clock;

    public TimeOffsetWrapper(TimeSource timeSource) {
        this.clock = timeSource;
    }

    public final Duration negateOffset(Duration duration) {
        if (duration instanceof InfiniteDuration) {
            return duration;
        }
        return new ScaledDuration(-this.clock.elapsedNow(), duration);
    }
}
