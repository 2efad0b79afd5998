/*
 * Wraps a downstream collector, with mode choosing the emit path. In mode 0, flow is a suspend
 * action run on each value before the value is emitted downstream. Any other mode hands both
 * objects and the value to FlowValueHandler.handle.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

public class CollectorWrapper(val collector: Any?, val flow: Any?, val mode: Byte) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (mode) {
            // The tap sees each value before the downstream emit.
            0.toByte() -> {
                (flow as suspend (Any?) -> Unit)(value)
                (collector as FlowCollector<Any?>).emit(value)
            }
            else -> (collector as FlowValueHandler).handle(flow as HandledFlow, value as HandledValue)
        }
    }
}
