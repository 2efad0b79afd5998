@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.intrinsics.startUndispatchedOrReturn

// FlowMerge's combining mode, run by kotlinx's combine machinery.

// A fresh array for the latest values, one slot per source.
class a70(val sources: Array<Flow<Any?>>) : () -> Array<Any?>? {
    override fun invoke(): Array<Any?>? = arrayOfNulls(sources.size)
}

// Emits the latest values of all sources as a list.
class b70(val arity: Int, val completion: Continuation<Any?>?) : suspend (FlowCollector<Any?>, Array<Any?>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, values: Array<Any?>) = collector.emit(values.toList())
}

// Combines the sources into the collector.
class m9(
    val sources: Array<Flow<Any?>>,
    val selector: a70,
    val handler: b70,
    val collector: FlowCollector<Any?>,
    val completion: Continuation<Any?>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = collector.combineInternal(sources, selector, handler)
}

// The scope the merge runs in; resumes the caller when it completes.
class xg(continuation: Continuation<Unit>, context: CoroutineContext) : ScopeCoroutine<Unit>(context, continuation)

object nc {
    // Starts the block in the scope undispatched: its result, or COROUTINE_SUSPENDED.
    fun y(scope: xg, receiver: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Any? =
        scope.startUndispatchedOrReturn(receiver, block)
}
