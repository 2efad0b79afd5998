@file:Suppress("INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.SafeCollector

// The collector a FlowMerge block emits to: kotlinx's SafeCollector for the collecting context.
class ax(collector: FlowCollector<Any?>, context: CoroutineContext) : FlowCollector<Any?> {
    private val safe = SafeCollector(collector, context)

    override suspend fun emit(value: Any?) = safe.emit(value)

    fun m() = safe.releaseIntercepted()
}
