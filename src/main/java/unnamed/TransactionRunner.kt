package unnamed

import java.lang.reflect.Method

public class TransactionRunner(val database: Database) : DatabaseAccessor, StatementRunner {

    override fun rawDatabase(): Database {
        return database
    }

    override suspend fun usePrepared(sql: String, block: TransactionBlock): Any? {
        return database.compileStatement(sql).use { statement: CompiledStatement ->
            block.run(statement)
        }
    }

    suspend fun getSessionContext(): Any? {
        return database.session.inTransaction()
    }

    suspend fun beginTransaction(type: TransactionType, block: suspend (Any?) -> Any?): Any? {
        val session = database.session
        // inTransaction() is called before the begin and again after every end, on both the
        // success and failure paths.
        session.inTransaction()
        when (type) {
            TransactionType.DEFERRED -> {
                // Zero and nulls are passed by reflection only when both methods resolved.
                // Otherwise it falls back to session.beginTransaction().
                if (SessionMethods.beginTransaction.value != null && SessionMethods.getThreadSession.value != null) {
                    val method = SessionMethods.beginTransaction.value as Method
                    val accessor = SessionMethods.getThreadSession.value as Method
                    val target = accessor.invoke(session.sqlite)
                    // A null target is an error rather than a silently skipped begin.
                    if (target != null) {
                        method.invoke(target, 0, null, 0, null)
                    } else {
                        error("Required value was null.")
                    }
                } else {
                    session.beginTransaction()
                }
            }
            TransactionType.IMMEDIATE -> {
                session.beginTransactionNonExclusive()
            }
            TransactionType.EXCLUSIVE -> {
                session.beginTransaction()
            }
        }
        // setTransactionSuccessful() runs only when the block succeeds, before endTransaction().
        // On failure endTransaction() runs without it, and the throwable is rethrown.
        val result: Any?
        try {
            result = block(TransactionScope(this))
            session.setTransactionSuccessful()
        } catch (throwable: Throwable) {
            session.endTransaction()
            session.inTransaction()
            throw throwable
        }
        session.endTransaction()
        session.inTransaction()
        return result
    }

    suspend fun runTransaction(type: TransactionType, block: suspend (Any?) -> Any?): Any? {
        return beginTransaction(type, block)
    }
}
