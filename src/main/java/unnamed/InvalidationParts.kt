/*
 * Helpers for an invalidation flow's two modes. Mode 0 runs a ReadBlock through the Transactor in
 * a ReadTransaction and returns its result. Mode 1 filters a set of invalidated table names
 * against the watched tables and emits the matching subset downstream.
 */
@file:Suppress("UNCHECKED_CAST")

package unnamed

import kotlinx.coroutines.flow.FlowCollector

// What an InvalidationFlow hands its emissions to: the ReadBlock or the TablesCollector.
interface InvalidationTarget

// The tables an InvalidationFlow watches.
class Tables(vararg val names: String)

object TableNames {
    // The watched table names, lowercased.
    fun lowercased(tables: Tables): Set<String> = tables.names.mapTo(HashSet()) { it.lowercase() }
}

// The downstream collector of the tables mode.
class TablesCollector(val collector: FlowCollector<Any?>, val completion: Any?, val flags: Int) : InvalidationTarget

object Invalidation {
    // Mode 0: runs the read block through the transactor and returns its result.
    suspend fun read(block: ReadBlock, transactor: Transactor, readOnly: Boolean): Any? =
        (ReadTransaction(null, block, transactor, readOnly) as suspend (Any?) -> Any?)(null)

    // Mode 1: value is the set of invalidated table names; passes on those among the watched tables.
    suspend fun passOnTables(tables: Tables, value: Any?, tableFlow: Any?, collector: TablesCollector) {
        val watched = tableFlow as Set<String>
        // Each name is lowercased before the lookup, so watched must hold lowercase names, as
        // TableNames.lowercased produces.
        val hit = (value as Set<String>).filterTo(LinkedHashSet()) { it.lowercase() in watched }
        // Nothing is emitted when no watched table changed. For example, value {Users, logs} with
        // watched {users} emits {Users}, which keeps the incoming case.
        if (hit.isNotEmpty()) collector.collector.emit(hit)
    }
}
