/*
 * Collector whose constructor fixes its emit path. Mode 0 runs Invalidation.read through a
 * Transactor on each emission and emits the result downstream. Mode 1 hands each value, the tables
 * and their lowercased names to Invalidation.passOnTables along with a TablesCollector.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class InvalidationFlow : FlowCollector<Any?> {

    val mode: Byte
    val tables: Any?
    val tableFlow: Any?
    val flowCollector: InvalidationTarget

    constructor(collector: FlowCollector<Any?>, tables: Tables) {
        this.mode = 1
        this.tables = tables
        this.tableFlow = TableNames.lowercased(tables)
        this.flowCollector = TablesCollector(collector, null, 6)
    }

    constructor(collector: FlowCollector<Any?>, transactor: Transactor, block: ReadBlock) {
        this.mode = 0
        // In this mode the fields are reused: tables holds the downstream collector, tableFlow
        // holds the transactor and flowCollector holds the read block.
        this.tables = collector
        this.tableFlow = transactor
        this.flowCollector = block
    }

    override suspend fun emit(value: Any?) {
        when (mode) {
            // In this mode each emission runs Invalidation.read and forwards its result. The
            // incoming value is ignored.
            0.toByte() -> {
                val result = Invalidation.read(flowCollector as ReadBlock, tableFlow as Transactor, true)
                (tables as FlowCollector<Any?>).emit(result)
            }
            else -> Invalidation.passOnTables(tables as Tables, value, tableFlow, flowCollector as TablesCollector)
        }
    }
}
