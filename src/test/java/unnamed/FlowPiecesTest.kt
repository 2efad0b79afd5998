/*
 * Exercises RetryFlow, FlowMerge and InvalidationFlow directly, passing plain lambdas cast to the
 * SuspendLambda or Serializable types their constructors take; the file suppression lets those
 * casts and the internal type compile. RetryFlow is tried with 0, where its lambda is a retry
 * policy asked about each attempt number, and with 1, where the lambda sees each value before the
 * collector does.
 */
@file:Suppress("INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package unnamed

import java.io.IOException
import java.io.Serializable
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FlowPiecesTest {
    /**
     * Records every attempt number it is asked about and always gives the same answer.
     */
    private fun policy(retry: Boolean, seen: MutableList<Long>): SuspendLambda {
        val p: suspend FlowCollector<Any?>.(Throwable, Long) -> Boolean = { _, attempt -> seen += attempt; retry }
        return p as SuspendLambda
    }

    @Test fun retryFlowCollectsAgainWhileThePolicySaysSo() = runBlocking {
        var runs = 0
        val source = flow { emit(runs); if (++runs <= 2) throw IOException() }
        val seen = mutableListOf<Long>()
        // Runs 0 and 1 throw after emitting and run 2 completes, which gives three values; the
        // policy was asked about attempts 0 and 1.
        assertEquals(listOf(0, 1, 2), RetryFlow(source, policy(true, seen), 0).toList())
        assertEquals(listOf(0L, 1L), seen)
        runs = 0
        // Refused at attempt 0, the first exception reaches the caller.
        assertThrows(IOException::class.java) { runBlocking { RetryFlow(source, policy(false, seen), 0).collect() } }
        assertEquals(listOf(0L, 1L, 0L), seen)
    }

    @Test fun retryFlowTapSeesEachValueFirst() = runBlocking {
        val log = mutableListOf<String>()
        val tap: suspend (Any?) -> Unit = { log += "tap $it" }
        RetryFlow(flowOf(1, 2), tap as SuspendLambda, 1).collect { log += "got $it" }
        assertEquals(listOf("tap 1", "got 1", "tap 2", "got 2"), log)
    }

    @Test fun flowMergeBlockAndCombine() = runBlocking {
        val block: suspend FlowCollector<Any?>.() -> Unit = { emit(1); emit(2) }
        assertEquals(listOf(1, 2), FlowMerge(block as Serializable, 0).toList())
        // Combining yields lists of the latest values, and the final one pairs 2 with a.
        val merged = FlowMerge(arrayOf(flowOf(1, 2), flowOf("a")) as Serializable, 1).toList()
        assertEquals(listOf(2, "a"), merged.last())
    }

    @Test fun invalidationFlowPassesOnItsTables() = runBlocking {
        val out = mutableListOf<Any?>()
        val f = InvalidationFlow(FlowCollector { out += it }, Tables("Users", "items"))
        // Tracked names match regardless of case and are passed on as the input spelled them.
        // Untracked names are dropped, and a set with no match emits nothing.
        f.emit(setOf("USERS", "other"))
        f.emit(setOf("other"))
        assertEquals(listOf(setOf("USERS")), out)
    }
}
