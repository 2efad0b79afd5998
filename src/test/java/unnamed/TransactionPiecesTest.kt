/*
 * Runs the transaction helpers against a real SQLite file in a temporary folder. Each test opens a
 * fresh database holding one text table t and wraps it in DatabaseSession, Database and
 * Transactor. It closes the database afterwards. The write and read helpers call WriteTransaction
 * and ReadTransaction as suspend functions with a null argument. The tests check commits, rollback
 * on failure, statement closing, and re-reading on each invalidation signal.
 */
package unnamed

import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransactionPiecesTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var sql: SQLiteDatabase
    private lateinit var tx: Transactor
    /**
     * Shared row-count block; use closes the compiled statement after its single query.
     */
    private val count = ReadBlock { db -> db.compileStatement("select count(*) from t").use { it.statement.simpleQueryForLong() } }

    @Before fun open() {
        sql = SQLiteDatabase.openOrCreateDatabase(tmp.root.resolve("t.db"), null)
        sql.execSQL("create table t(v text)")
        tx = Transactor(Database(DatabaseSession(sql)))
    }

    @After fun close() = sql.close()

    private suspend fun write(immediate: Boolean, exclusive: Boolean, fail: Boolean = false) =
        (WriteTransaction(null, TransactionBlock { scope ->
            (scope as TransactionScope).runner.usePrepared("insert into t values(?)") { (it as CompiledStatement).statement.run { bindString(1, "x"); executeInsert() } }
            // The failure is thrown after the insert, so a passing test proves the insert was
            // rolled back.
            check(!fail) { "boom" }
        }, tx, immediate, exclusive) as suspend (Any?) -> Any?)(null)

    private suspend fun read() = (ReadTransaction(null, count, tx, true) as suspend (Any?) -> Any?)(null)

    @Test fun eachTransactionTypeCommits() = runBlocking {
        // The deferred begin goes the reflective way here.
        assertNotNull(SessionMethods.getThreadSession.value)
        // These lookups must resolve on this runtime for the deferred begin to take the reflective
        // path.
        assertNotNull(SessionMethods.beginTransaction.value)
        write(false, false)
        write(true, false)
        write(false, true)
        // One row per immediate/exclusive combination, all committed, gives 3.
        assertEquals(3L, read())
        assertFalse(sql.inTransaction())
    }

    @Test fun failureRollsBackAndRethrows() = runBlocking {
        // The inner runBlocking is needed because assertThrows takes a non-suspending block.
        val e = assertThrows(IllegalStateException::class.java) { runBlocking { write(false, false, fail = true) } }
        assertEquals("boom", e.message)
        assertEquals(0L, read())
        assertFalse(sql.inTransaction())
    }

    @Test fun runnerStatementBlockClosesTheStatement() = runBlocking {
        var st: CompiledStatement? = null
        assertEquals(1L, TransactionRunner(tx.database).usePrepared("select 1") { st = it as CompiledStatement; st!!.statement.simpleQueryForLong() })
        // Using the statement after the block throws, which shows usePrepared closed it.
        assertThrows(IllegalStateException::class.java) { st!!.statement.simpleQueryForLong() }
        // The test body must end as Unit rather than the exception returned by assertThrows.
        Unit
    }

    @Test fun invalidationFlowRereadsOnEachSignal() = runBlocking {
        val out = mutableListOf<Any?>()
        val f = InvalidationFlow(FlowCollector { out += it }, tx, count)
        // Each emit re-runs count and passes the result on, giving 0 before the write and 1 after
        // it.
        f.emit(null)
        write(false, false)
        f.emit(null)
        assertEquals(listOf(0L, 1L), out)
    }
}
