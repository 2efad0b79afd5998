package unnamed

import android.database.sqlite.SQLiteDatabase

import java.lang.reflect.Method

public class TransactionRunner(val database: z00) : kv, ku {

    override fun a(): z00 {
        return database
    }

    override suspend fun b(sql: String, block: zj): Any? {
        return database.b(sql).use { statement: k10 ->
            block.h(statement)
        }
    }

    suspend fun getSessionContext(): Any? {
        return database.b.m()
    }

    suspend fun beginTransaction(type: f30, block: suspend (Any?) -> Any?): Any? {
        val session = database.b
        // m() is called before the begin and again after every end, on both the success and
        // failure paths.
        session.m()
        when (type.ordinal) {
            0 -> {
                val zero = 0
                val sqlite: SQLiteDatabase = session.b
                // Zero and nulls are passed by reflection only when both methods resolved.
                // Otherwise it falls back to session.b().
                if (fj.f.value != null && fj.e.value != null) {
                    val method = fj.f.value as Method
                    val accessor = fj.e.value as Method
                    val target = accessor.invoke(sqlite)
                    // A null target is an error rather than a silently skipped begin.
                    if (target != null) {
                        method.invoke(target, zero, null, zero, null)
                    } else {
                        error("Required value was null.")
                    }
                } else {
                    session.b()
                }
            }
            1 -> {
                session.f()
            }
            2 -> {
                session.b()
            }
            else -> throw NoWhenBranchMatchedException()
        }
        // n() runs only when the block succeeds, before h(). On failure h() runs without n(), and
        // the throwable is rethrown.
        val result: Any?
        try {
            result = block(e10(this))
            session.n()
        } catch (throwable: Throwable) {
            session.h()
            session.m()
            throw throwable
        }
        session.h()
        session.m()
        return result
    }

    suspend fun runTransaction(type: f30, block: suspend (Any?) -> Any?): Any? {
        return this.beginTransaction(type, block)
    }
}
