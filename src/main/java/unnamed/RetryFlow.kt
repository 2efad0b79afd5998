/*
 * Flow over source, with mode choosing retry or tap. Mode 0 collects source again after each
 * caught failure, as long as retryPolicy, given the cause and a zero-based attempt count, returns
 * true. Other modes wrap the collector so that retryPolicy sees each value first.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package unnamed

import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catchImpl

class RetryFlow(
    val source: Flow<Any?>,
    val retryPolicy: SuspendLambda,
    val mode: Byte
) : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (mode) {
            0.toByte() -> {
                var attempt = 0L
                while (true) {
                    // catchImpl returns null when the source completes normally, which ends the
                    // loop.
                    val cause = source.catchImpl(collector) ?: break
                    if ((retryPolicy as suspend FlowCollector<Any?>.(Throwable, Long) -> Boolean)(collector, cause, attempt)) {
                        attempt++
                    } else {
                        throw cause
                    }
                }
            }
            else -> source.collect(CollectorWrapper(collector, retryPolicy, 0))
        }
    }
}
