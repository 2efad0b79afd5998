/*
 * A hand-built suspend lambda that takes the TransactionRunner. Transactor.withRunner invokes it,
 * create copies it with the runner attached, and invokeSuspend starts the transaction. The started
 * flag is its whole state machine: the first pass begins the work, and a resumption only returns
 * or rethrows the result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda

// The write counterpart of TransactionCoroutine: runs the block in a transaction of the runner.
class WriteTransactionCoroutine(completion: Continuation<Any?>?, val block: TransactionBlock, val transactor: Transactor, val exclusive: Boolean, val immediate: Boolean) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    var runner: Any? = null

    // Set once the transaction has been started; a later call is the resumption.
    var started = false

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Each invoke builds a fresh copy through create, so this instance carries no runner or
        // started state across calls.
        return (create(p1, p2 as Continuation<*>) as WriteTransactionCoroutine).invokeSuspend(Result.success(Unit))
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return WriteTransactionCoroutine(completion as Continuation<Any?>, block, transactor, exclusive, immediate).also { it.runner = value } as Continuation<Unit>
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (started) {
            return result.getOrThrow()
        }
        result.getOrThrow()
        started = true
        // exclusive takes precedence over immediate, and both false gives DEFERRED.
        val type = if (exclusive) TransactionType.EXCLUSIVE else if (immediate) TransactionType.IMMEDIATE else TransactionType.DEFERRED
        val run: suspend () -> Any? = { (runner as TransactionRunner).runTransaction(type) { scope -> block.run(scope) } }
        // Started with this object as completion. A COROUTINE_SUSPENDED return passes straight up,
        // and a later resume re-enters invokeSuspend with started already true.
        return run.startCoroutineUninterceptedOrReturn(this)
    }
}
