/*
 * Suspend lambda that runs a ReadBlock against a runner's raw database and returns the block's
 * result. create copies block, transactor and immediate into a new instance and stores its first
 * argument as runner.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

class TransactionCoroutine(completion: Continuation<Any?>?, val block: ReadBlock, val transactor: Transactor, val immediate: Boolean) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * Null until create sets it. invokeSuspend casts it to TransactionRunner, so invoke must be
     * given a runner as its first argument.
     */
    public var runner: Any? = null

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1, p2 as Continuation<*>) as TransactionCoroutine).invokeSuspend(Result.success(Unit))
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return TransactionCoroutine(completion as Continuation<Any?>, block, transactor, immediate).also { it.runner = value } as Continuation<Unit>
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        // The block receives the runner's database.
        return block.run((runner as TransactionRunner).rawDatabase())
    }
}
