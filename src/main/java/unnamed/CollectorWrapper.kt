package unnamed

import kotlinx.coroutines.flow.FlowCollector

public class CollectorWrapper(val collector: Any?, val flow: Any?, val mode: Byte) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (mode) {
            // zg.g sees each value before the downstream emit.
            0.toByte() -> {
                (flow as zg).g(value)
                (collector as FlowCollector<Any?>).emit(value)
            }
            else -> (collector as ot).b(flow as u70, value as ua)
        }
    }
}
