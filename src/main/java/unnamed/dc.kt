@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda

// The write counterpart of TransactionCoroutine: runs the block in a transaction of the runner.
class dc(completion: Continuation<Any?>?, val block: zj, val transactor: vw, val exclusive: Boolean, val immediate: Boolean) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    var runner: Any? = null

    // Set once the transaction has been started; a later call is the resumption.
    var started = false

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1, p2 as Continuation<*>) as dc).invokeSuspend(Result.success(Unit))
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return dc(completion as Continuation<Any?>, block, transactor, exclusive, immediate).also { it.runner = value } as Continuation<Unit>
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (started) {
            return result.getOrThrow()
        }
        result.getOrThrow()
        started = true
        val type = if (exclusive) f30.EXCLUSIVE else if (immediate) f30.IMMEDIATE else f30.DEFERRED
        val run: suspend () -> Any? = { (runner as TransactionRunner).runTransaction(type) { scope -> block.h(scope) } }
        return run.startCoroutineUninterceptedOrReturn(this)
    }
}
