@file:Suppress("UNCHECKED_CAST")

package unnamed

import kotlin.coroutines.Continuation

// The transactor: hands a TransactionRunner over its database to a block.
class Transactor(val database: Database) {
    // block is a suspend lambda taking the runner; returns its result or COROUTINE_SUSPENDED.
    fun withRunner(readOnly: Boolean, block: Any, continuation: Continuation<Any?>): Any? =
        (block as Function2<Any?, Continuation<Any?>, Any?>).invoke(TransactionRunner(database), continuation)
}
