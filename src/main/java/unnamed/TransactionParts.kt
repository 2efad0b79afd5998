/*
 * Thin types over SQLiteDatabase for the transaction code. A Database exposes its DatabaseSession,
 * whose calls forward one-to-one to SQLiteDatabase, and compiles statements into Closeable
 * wrappers. ReadBlock, TransactionBlock and TransactionType describe what is run and how the
 * transaction begins.
 */
package unnamed

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import java.io.Closeable

// A read block: runs on the database.
fun interface ReadBlock : InvalidationTarget {
    fun run(db: Database): Any?
}

// A statement or transaction block: receives a CompiledStatement or the TransactionScope.
fun interface TransactionBlock {
    suspend fun run(arg: Any?): Any?
}

// A compiled statement; closing it closes the statement.
class CompiledStatement(val statement: SQLiteStatement) : Closeable {
    override fun close() = statement.close()
}

// The database connection's transaction calls.
class DatabaseSession(val sqlite: SQLiteDatabase) {
    fun beginTransaction() = sqlite.beginTransaction()

    /**
     * Unlike beginTransaction, which is exclusive, this begins a non-exclusive transaction that
     * lets other connections keep reading during the write.
     */
    fun beginTransactionNonExclusive() = sqlite.beginTransactionNonExclusive()

    fun setTransactionSuccessful() = sqlite.setTransactionSuccessful()

    fun endTransaction() = sqlite.endTransaction()

    fun inTransaction(): Boolean = sqlite.inTransaction()
}

// The database.
class Database(val session: DatabaseSession) {
    /**
     * The caller owns the returned statement and must close it, for example with use.
     */
    fun compileStatement(sql: String): CompiledStatement = CompiledStatement(session.sqlite.compileStatement(sql))
}

enum class TransactionType { DEFERRED, IMMEDIATE, EXCLUSIVE }

interface DatabaseAccessor {
    fun rawDatabase(): Database
}

interface StatementRunner {
    suspend fun usePrepared(sql: String, block: TransactionBlock): Any?
}

// What a transaction block receives.
class TransactionScope(val runner: TransactionRunner)
