/*
 * Suspend callback that receives a value together with its flow; both are marker interfaces
 * without members.
 */
package unnamed

// CollectorWrapper's other mode hands each value to FlowValueHandler.handle with its flow.
interface FlowValueHandler {
    suspend fun handle(flow: HandledFlow, value: HandledValue)
}

interface HandledFlow

interface HandledValue
