@file:Suppress("UNCHECKED_CAST")

package unnamed

import kotlinx.coroutines.flow.FlowCollector

// What an InvalidationFlow hands its emissions to: the read block (mb) or the tables' collector (n6).
interface kk

// The tables an InvalidationFlow watches.
class lb(vararg val names: String)

object s80 {
    // The watched table names, lowercased.
    fun Q(tables: lb): Set<String> = tables.names.mapTo(HashSet()) { it.lowercase() }
}

// The downstream collector of the tables mode.
class n6(val collector: FlowCollector<Any?>, val completion: Any?, val flags: Int) : kk

object lv {
    // Mode 0: runs the read block through the transactor and returns its result.
    suspend fun C(block: mb, transactor: vw, readOnly: Boolean): Any? =
        (ReadTransaction(null, block, transactor, readOnly) as suspend (Any?) -> Any?)(null)

    // Mode 1: value is the set of invalidated table names; passes on those among the watched tables.
    suspend fun P(tables: lb, value: Any?, tableFlow: Any?, collector: n6) {
        val watched = tableFlow as Set<String>
        val hit = (value as Set<String>).filterTo(LinkedHashSet()) { it.lowercase() in watched }
        if (hit.isNotEmpty()) collector.collector.emit(hit)
    }
}
