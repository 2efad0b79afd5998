/*
 * Flow whose collect path is picked by mode. In mode 0, flows holds a block that runs with a
 * SafeCollector wrapping the caller's collector as its receiver. Otherwise, flows holds an array
 * of source flows merged by combineInternal. Each combined emission is sent on as a list holding
 * the latest value from every source.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import java.io.Serializable
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlinx.coroutines.flow.internal.combineInternal
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.intrinsics.startUndispatchedOrReturn

public class FlowMerge(
    val flows: Serializable?,
    val mode: Byte
) : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (mode) {
            0.toByte() -> {
                // SafeCollector checks that emissions happen in the collecting coroutine's
                // context.
                val scope = SafeCollector(collector, coroutineContext)
                try {
                    (flows as suspend FlowCollector<Any?>.() -> Unit)(scope)
                } finally {
                    // releaseIntercepted() runs even when the block throws or is cancelled.
                    scope.releaseIntercepted()
                }
            }
            else -> {
                val sources = flows as Array<Flow<Any?>>
                // Each call makes a fresh array sized to the sources; for example, three sources
                // give a three-slot array for combineInternal to fill.
                val selector = { arrayOfNulls<Any?>(sources.size) }
                val handler: suspend FlowCollector<Any?>.(Array<Any?>) -> Unit = { values -> emit(values.toList()) }
                val merge: suspend CoroutineScope.() -> Unit = { collector.combineInternal(sources, selector, handler) }
                suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
                    val scope = ScopeCoroutine(continuation.context, continuation)
                    // The merge starts undispatched inside a ScopeCoroutine, so it runs on the
                    // caller's thread until it first suspends. COROUTINE_SUSPENDED is passed up so
                    // the caller suspends, and a finished run returns Unit at once.
                    val result = scope.startUndispatchedOrReturn(scope, merge)
                    if (result === COROUTINE_SUSPENDED) result else Unit
                }
            }
        }
    }
}
