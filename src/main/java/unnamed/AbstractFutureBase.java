/*
 * A write-once result: a subclass completes it by swapping value away from null with
 * ATOMIC_HELPER.casValue, then calls releaseWaiters, which wakes every thread blocked in get() on
 * the same monitor. A null result is stored as NULL_VALUE because null itself means unset.
 * releaseWaiters must come after the successful swap so that no waiter misses the wake-up.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Holds a value that is set once by an atomic swap; get() waits until it is set.
 */
public abstract class AbstractFutureBase {
    /** Stands for a completed null, so a null value means not yet completed. */
    public static final Object NULL_VALUE = new Object();
    public static final AtomicHelper ATOMIC_HELPER = new AtomicHelper();
    public volatile Object value;

    public static final class AtomicHelper {
        /**
         * The updater is bound by reflection to the volatile field named value, so that field's
         * name, type and volatility must stay as they are.
         */
        private static final AtomicReferenceFieldUpdater<AbstractFutureBase, Object> VALUE =
                AtomicReferenceFieldUpdater.newUpdater(AbstractFutureBase.class, Object.class, "value");

        public boolean casValue(AbstractFutureBase future, Object expect, Object update) {
            return VALUE.compareAndSet(future, expect, update);
        }
    }

    public static void releaseWaiters(AbstractFutureBase future) {
        synchronized (future) {
            future.notifyAll();
        }
    }

    public final Object get() throws InterruptedException {
        synchronized (this) {
            while (this.value == null) {
                wait();
            }
        }
        return this.value == NULL_VALUE ? null : this.value;
    }

    public abstract boolean failWith(Throwable exception);
}
