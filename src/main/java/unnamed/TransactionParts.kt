package unnamed

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import java.io.Closeable

// A read block: runs on the database.
fun interface mb : kk {
    fun h(db: z00): Any?
}

// A statement or transaction block: receives a k10 statement or the e10 transaction scope.
fun interface zj {
    suspend fun h(arg: Any?): Any?
}

// A compiled statement; closing it closes the statement.
class k10(val statement: SQLiteStatement) : Closeable {
    override fun close() = statement.close()
}

// The database connection's transaction calls.
class DatabaseSession(val b: SQLiteDatabase) {
    fun b() = b.beginTransaction()

    fun f() = b.beginTransactionNonExclusive()

    fun n() = b.setTransactionSuccessful()

    fun h() = b.endTransaction()

    fun m(): Boolean = b.inTransaction()
}

// The database.
class z00(val b: DatabaseSession) {
    fun b(sql: String): k10 = k10(b.b.compileStatement(sql))
}

enum class f30 { DEFERRED, IMMEDIATE, EXCLUSIVE }

interface kv {
    fun a(): z00
}

interface ku {
    suspend fun b(sql: String, block: zj): Any?
}

// What a transaction block receives.
class e10(val runner: TransactionRunner)
