@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

class WriteTransaction(
    completion: Continuation<Any?>?,
    val block: TransactionBlock,
    val transactor: Transactor,
    val immediate: Boolean,
    val exclusive: Boolean
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    // Set once the connection has been requested; a later call is the resumption.
    var started = false

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Each invoke builds a fresh instance, so the started flag is never shared between runs.
        return (create(p1, p2 as Continuation<*>) as WriteTransaction).invokeSuspend(Result.success(Unit))
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return WriteTransaction(completion as Continuation<Any?>, block, transactor, immediate, exclusive) as Continuation<Unit>
    }

    /**
     * This runs twice. The first call requests the connection. The resumption then returns or
     * rethrows its result.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (started) {
            return result.getOrThrow()
        }
        // A failure delivered before the start is rethrown here, so withRunner is never called.
        result.getOrThrow()
        started = true
        return transactor.withRunner(immediate, WriteTransactionCoroutine(null, block, transactor, exclusive, immediate), this)
    }
}
