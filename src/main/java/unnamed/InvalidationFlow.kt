package unnamed

import kotlinx.coroutines.flow.FlowCollector

class InvalidationFlow : FlowCollector<Any?> {

    /**
     * Mode records which constructor ran. In mode 0 the three fields hold the collector,
     * transactor and block.
     */
    val mode: Byte
    val tables: Any?
    val tableFlow: Any?
    val flowCollector: kk

    constructor(collector: FlowCollector<Any?>, tables: lb) {
        this.mode = 1
        this.tables = tables
        this.tableFlow = s80.Q(tables)
        this.flowCollector = n6(collector, null, 6)
    }

    constructor(collector: FlowCollector<Any?>, transactor: vw, block: mb) {
        this.mode = 0
        this.tables = collector
        this.tableFlow = transactor
        this.flowCollector = block
    }

    override suspend fun emit(value: Any?) {
        when (mode) {
            // In this mode each emission runs lv.C and forwards its result. The incoming value is
            // ignored.
            0.toByte() -> {
                val result = lv.C(flowCollector as mb, tableFlow as vw, true)
                (tables as FlowCollector<Any?>).emit(result)
            }
            else -> lv.P(tables as lb, value, tableFlow, flowCollector as n6)
        }
    }
}
