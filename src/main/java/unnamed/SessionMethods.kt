/*
 * Looks up two hidden SQLite methods by reflection. Each lookup runs lazily, only once, and makes
 * its method accessible.
 */
package unnamed

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteTransactionListener
import android.os.CancellationSignal
import java.lang.reflect.Method

// The hidden methods a deferred begin goes through; null when absent.
object SessionMethods {
    // SQLiteDatabase.getThreadSession()
    val getThreadSession: Lazy<Method?> = lazy {
        runCatching { SQLiteDatabase::class.java.getDeclaredMethod("getThreadSession").apply { isAccessible = true } }.getOrNull()
    }

    // SQLiteSession.beginTransaction(mode, listener, connectionFlags, cancellationSignal)
    val beginTransaction: Lazy<Method?> = lazy {
        runCatching {
            // Depends on the first lookup: if getThreadSession is null, the !! throws inside
            // runCatching and this becomes null too. The search runs on the session class found as
            // that method's return type.
            getThreadSession.value!!.returnType.getDeclaredMethod(
                "beginTransaction", Int::class.java, SQLiteTransactionListener::class.java, Int::class.java, CancellationSignal::class.java
            ).apply { isAccessible = true }
        }.getOrNull()
    }
}
