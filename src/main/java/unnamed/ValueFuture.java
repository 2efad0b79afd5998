/*
 * Completes a future once with a value, storing null as a marker, and then wakes the waiting
 * threads.
 */
package unnamed;

public final class ValueFuture extends AbstractFutureBase {
    public final boolean completeWith(Object result) {
        if (result == null) {
            result = AbstractFutureBase.NULL_VALUE;
        }
        // The compare-and-set succeeds only while no value is stored, so any later completion
        // returns false.
        if (!AbstractFutureBase.ATOMIC_HELPER.casValue(this, null, result)) {
            return false;
        }
        AbstractFutureBase.releaseWaiters(this);
        return true;
    }

    @Override
    public final boolean failWith(Throwable exception) {
        throw null;
    }
}
