@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

public class ReadTransaction(completion: Continuation<Any?>?, val block: ReadBlock, val transactor: Transactor, val readOnly: Boolean) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    // Set once the connection has been requested; a later call is the resumption.
    var started = false

    /**
     * Each invoke builds a fresh instance, so the started flag is never shared between runs.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1, p2 as Continuation<*>) as ReadTransaction).invokeSuspend(Result.success(Unit))
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return ReadTransaction(completion as Continuation<Any?>, block, transactor, readOnly) as Continuation<Unit>
    }

    /**
     * The first call requests the connection. The resumption returns its result or rethrows its
     * failure.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (started) {
            return result.getOrThrow()
        }
        result.getOrThrow()
        started = true
        // readOnly goes both to withRunner and to the coroutine's immediate parameter.
        return transactor.withRunner(readOnly, TransactionCoroutine(null, block, transactor, readOnly), this)
    }

}
