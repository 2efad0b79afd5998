package unnamed

import java.io.Serializable
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class FlowMerge(
    val flows: Serializable?,
    val mode: Byte
) : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (mode) {
            0.toByte() -> {
                val scope = ax(collector, coroutineContext)
                try {
                    (flows as k30).g(scope)
                } finally {
                    // m() runs even when g throws or is cancelled.
                    scope.m()
                }
            }
            else -> {
                // In this mode, flows must be an array of Flow. Any other value fails the cast.
                val sources = flows as Array<Flow<Any?>>
                val selector = a70(sources)
                val handler = b70(3, null)
                val merge = m9(sources, selector, handler, collector, null)
                // COROUTINE_SUSPENDED parks the caller until the merge finishes. Any other result
                // means it completed without suspending and is reported as Unit.
                suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
                    val scope = xg(continuation, continuation.context)
                    val result = nc.y(scope, scope, merge)
                    if (result === COROUTINE_SUSPENDED) result else Unit
                }
            }
        }
    }
}
