package unnamed

import kotlinx.coroutines.flow.FlowCollector

// A FlowMerge block: emits its values to the collector.
fun interface k30 {
    suspend fun g(collector: FlowCollector<Any?>)
}
