@file:Suppress("INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catchImpl

// The source flow type RetryFlow collects.
typealias ih = Flow<Any?>

object rl {
    // Collects the source into the collector; returns the source's failure, or null when it completed.
    suspend fun h(source: ih, collector: FlowCollector<Any?>): Throwable? = source.catchImpl(collector)
}
