package unnamed

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteTransactionListener
import android.os.CancellationSignal
import java.lang.reflect.Method

// The hidden methods a deferred begin goes through; null when absent.
object fj {
    // SQLiteDatabase.getThreadSession()
    val e: Lazy<Method?> = lazy {
        runCatching { SQLiteDatabase::class.java.getDeclaredMethod("getThreadSession").apply { isAccessible = true } }.getOrNull()
    }

    // SQLiteSession.beginTransaction(mode, listener, connectionFlags, cancellationSignal)
    val f: Lazy<Method?> = lazy {
        runCatching {
            e.value!!.returnType.getDeclaredMethod(
                "beginTransaction", Int::class.java, SQLiteTransactionListener::class.java, Int::class.java, CancellationSignal::class.java
            ).apply { isAccessible = true }
        }.getOrNull()
    }
}
