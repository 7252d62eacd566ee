/*
 * Robolectric tests that each hand one target and a task id to TaskDispatcher, then check the
 * target's fields, a shared log, or effects that appear only after the main looper advances. The
 * two top-level helpers are shared with StoreTasksTest in the same package: run builds a
 * dispatcher and runs it, and idle advances the main looper. An AsyncQueue on the main looper
 * supplies an executor that posts rather than running tasks at once.
 */
package app.dispatch

import android.os.HandlerThread
import android.os.Looper
import android.view.Choreographer
import android.widget.Toast
import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.ProcessLifecycleOwner
import async.AsyncQueue
import com.google.android.gms.tasks.Tasks
import core.RunnerState
import credentialerrors.UnknownCredentialException
import credentials.CredentialCallback
import cryptothreads.DefaultCryptoExecutorThread
import drawing.DrawTracker
import drawing.DrawnReporter
import engine.FlutterEngineState
import io.flutter.embedding.engine.FlutterJNI
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import remote.Datastore
import remote.StreamCall
import serial.SerialExecutor
import transport.StreamWatcher
import webview.FinalizationListener
import webview.InstanceManager
import webview.PigeonApi
import webview.TrackedReference
import java.nio.channels.Pipe
import java.time.Duration

/**
 * Builds a TaskDispatcher for the target and id and calls its run right away.
 */
fun run(target: Any, taskId: Int) = TaskDispatcher(target, taskId).run()

/**
 * With the default of 0, only work that is already due runs; a larger value also fires delayed
 * posts that fall due within that many milliseconds.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

@RunWith(RobolectricTestRunner::class)
class TaskDispatcherTest {
    // A new StringBuilder for each test instance; appended words record the order in which actions
    // ran.
    private val log = StringBuilder()
    private val queue = AsyncQueue(Looper.getMainLooper())

    @Test fun idleTimerMarksReadyOnlyFromThreshold() {
        val holder = IdleTarget()
        // 299,999 ms is one below the threshold, so the run leaves ready false and the count
        // untouched.
        val timer = IdleTimer(IdleState(holder)).apply { elapsedMillis = 299_999 }
        run(timer, 0)
        assertFalse(holder.ready)
        assertEquals(299_999L, timer.elapsedMillis)
        // At exactly 300,000 ms the run sets ready and resets elapsedMillis to 0.
        timer.elapsedMillis = 300_000
        run(timer, 0)
        assertTrue(holder.ready)
        assertEquals(0L, timer.elapsedMillis)
    }

    @Test fun streamCallPassesOtherTargetsThrow() {
        run(StreamCall(), 1)
        // Any other target type fails with ClassCastException for this id.
        assertThrows(ClassCastException::class.java) { run(Any(), 1) }
    }

    @Test fun frameCallbackRunsOnNextFrame() {
        var frames = 0
        run(render.FrameScheduler(Choreographer.FrameCallback { frames++ }), 2)
        // The callback waits for the next frame, so it has not run until the looper advances, and
        // then it runs once.
        assertEquals(0, frames)
        idle(100)
        assertEquals(1, frames)
    }

    @Test fun gateCountsDownToFinished() {
        // Starting at 2, the first run leaves done false and the second marks the gate done; a
        // third run leaves remaining at 0.
        val gate = sync.CountDownGate(2)
        run(gate, 6)
        assertFalse(gate.done)
        run(gate, 6)
        assertTrue(gate.done)
        run(gate, 6)
        assertEquals(0L, gate.remaining)
        // A gate already at 0 records an IllegalStateException instead of finishing.
        val below = sync.CountDownGate(0)
        run(below, 6)
        assertTrue(below.error is IllegalStateException && !below.done)
    }

    @Test fun toastShownUnlessNull() {
        // A null Toast is skipped without error, so no toast is counted as shown.
        run(ResourceHolder(null), 7)
        assertEquals(0, ShadowToast.shownToastCount())
        // A real Toast should be shown, and Robolectric reports it as the latest one.
        val toast = Toast.makeText(RuntimeEnvironment.getApplication(), "hi", Toast.LENGTH_SHORT)
        run(ResourceHolder(toast), 7)
        assertSame(toast, ShadowToast.getLatestToast())
    }

    @Test fun handlerThreadQuits() {
        val thread = HandlerThread("t").apply { start() }
        // The run should make the HandlerThread quit; join waits up to five seconds for the thread
        // to end.
        run(thread, 8)
        thread.join(5000)
        assertFalse(thread.isAlive)
    }

    private fun watch(call: StreamCall?) = StreamWatcher(call).apply {
        pending = 1
        // Whatever the call's state, every run clears pending.
        run(this, 9)
        assertNull(pending)
    }

    @Test fun watchedStreamShutDownOnlyWhenOpen() {
        val open = StreamCall()
        watch(open)
        assertTrue(open.state.closed)
        // A cancelled call is not shut down, so closed stays false; a null call must not throw.
        val cancelled = StreamCall().apply { state.cancelled = true }
        watch(cancelled)
        assertFalse(cancelled.state.closed)
        watch(null)
    }

    @Test fun channelClosed() {
        val channel = Pipe.open().sink()
        // The Pipe's sink is a real Closeable channel, so isOpen shows whether close reached it.
        run(transport.ChannelCloser(channel), 10)
        assertFalse(channel.isOpen)
    }

    @Test fun loadsLinksAndListenersRun() {
        run(loading.LoadController { log.append("load ") }, 12)
        // For the chain, only the next link's action runs: the log has "next" but never "own".
        run(chain.ChainLink(chain.ChainLink(null) { log.append("next ") }) { log.append("own ") }, 13)
        run(playback.PlaybackController { log.append("changed ") }, 18)
        run(DrawTracker { log.append("drawn") }, 26)
        // Each run appends synchronously, so the log order matches the call order.
        assertEquals("load next changed drawn", log.toString())
    }

    @Test fun credentialCallbacks() {
        val events = ArrayList<Any?>()
        val callback = object : CredentialCallback {
            override fun onResult(result: Any?) { events += "result $result" }
            // Keeps the first 16 characters of the message, exactly the length of "Failed to
            // launch".
            override fun onError(error: Exception) { events += (error as UnknownCredentialException).message!!.take(16) }
        }
        run(callback, 17)
        run(creation.CreateCredentialController(callback), 20)
        run(retrieval.GetCredentialController(callback), 21)
        // The bare callback gets a null result, and each controller reports an
        // UnknownCredentialException whose message starts with "Failed to launch".
        assertEquals(listOf("result null", "Failed to launch", "Failed to launch"), events)
    }

    @Test fun pendingPlaybackCountDrops() {
        val tracker = playback.PlaybackTracker().apply { pendingCount = 2 }
        // One run lowers pendingCount by exactly one, from 2 to 1.
        run(tracker, 19)
        assertEquals(1, tracker.pendingCount)
    }

    @Test fun enginePrefetchesFonts() {
        val jni = FlutterJNI()
        run(scheduling.ProxyState(FlutterEngineState(jni)), 22)
        // Running a ProxyState around the engine state should record exactly one prefetch call on
        // the FlutterJNI.
        assertEquals(1, jni.prefetchCalls)
    }

    private fun background(started: Int, resumed: Int) = ProcessLifecycleOwner().apply {
        // Each call builds a new owner at RESUMED, sets the two counters, then runs the background
        // check.
        registry.currentState = State.RESUMED
        startedCounter = started
        resumedCounter = resumed
        run(this, 24)
    }

    @Test fun processGoesToBackground() {
        // With zero started and zero resumed, both pause and stop are sent and the state drops to
        // CREATED.
        background(0, 0).run { assertTrue(pauseSent && stopSent); assertEquals(State.CREATED, registry.currentState) }
        // With one started and zero resumed, only pause is sent and the state drops to STARTED.
        background(1, 0).run { assertTrue(pauseSent && !stopSent); assertEquals(State.STARTED, registry.currentState) }
        // With one resumed, neither event is sent and the state stays RESUMED.
        background(0, 1).run { assertFalse(pauseSent || stopSent); assertEquals(State.RESUMED, registry.currentState) }
    }

    @Test fun drawnReportedOnce() {
        var drawn = 0
        val reporter = DrawnReporter { drawn++ }
        run(reporter, 25)
        // The first run reports and clears onDrawn, so the second run finds nothing to call and
        // the count stays at 1.
        run(reporter, 25)
        assertEquals(1, drawn)
        assertNull(reporter.onDrawn)
    }

    @Test fun pendingActionRunsRunnerQueue() {
        val posted = ArrayList<Runnable>()
        // The recording executor keeps posted Runnables without running them.
        val runner = SerialExecutor { posted += it }
        runner.execute { log.append("a") }
        runner.execute { log.append("b") }
        // The two executes queued a and b and posted one drain; clearing the list isolates what
        // PendingAction posts.
        posted.clear()
        run(transport.PendingAction(runner), 11)
        // Exactly one Runnable is posted, and running it drains both queued tasks in order.
        posted.single().run()
        assertEquals("ab", log.toString())
    }

    @Test fun workItemsRunInOrderOnTheirExecutor() {
        // queue.executor posts to the main looper, so the work items' actions wait there until
        // idle.
        val executor = SerialExecutor(queue.executor)
        run(work.WorkItem(executor) { log.append("a") }, 14)
        run(work.WorkItem(executor) { log.append("b") }, 14)
        assertEquals("", log.toString())
        // After idle, a and b run in submission order.
        idle()
        assertEquals("ab", log.toString())
    }

    @Test fun executorQueueStopsAtBlockerOrThrow() {
        val executors = crypto.ExecutorQueue()
        executors.pending += DefaultCryptoExecutorThread { log.append("a") }
        // This thread's action sets blocker, which stops the drain before c.
        executors.pending += DefaultCryptoExecutorThread { executors.blocker = 1 }
        executors.pending += DefaultCryptoExecutorThread { log.append("c") }
        run(executors, 15)
        assertEquals("a", log.toString())
        // a and the blocking thread were removed and only c remains, unrun.
        assertEquals(1, executors.pending.size)
        executors.blocker = null
        // With blocker cleared, a throwing action is placed first in the list.
        executors.pending.add(0, DefaultCryptoExecutorThread { throw IllegalStateException() })
        assertThrows(IllegalStateException::class.java) { run(executors, 15) }
        // The exception leaves run, and both entries stay in the list.
        assertEquals(2, executors.pending.size)
    }

    private fun transact(succeed: Boolean) = Datastore().also {
        // The update buffers a/b=1 and returns an already finished Task, successful or failed.
        val update = functions.UpdateFunction { transaction ->
            transaction.set("a/b", 1)
            if (succeed) Tasks.forResult(null) else Tasks.forException<Any>(Exception())
        }
        // Both datastores stay empty until the looper runs.
        run(RunnerState(remote.RemoteStore(it), update, queue), 23)
    }

    @Test fun transactionCommitsOnlyOnSuccess() {
        val committed = transact(true)
        val failed = transact(false)
        assertTrue(committed.documents.isEmpty())
        // After idle, only the transaction whose Task succeeded has written a/b=1 into its
        // datastore.
        idle()
        assertEquals(mapOf("a/b" to 1), committed.documents)
        assertTrue(failed.documents.isEmpty())
    }

    @Test fun collectedInstancesDropped() {
        val sent = ArrayList<Pair<String, Any?>>()
        val codec = PigeonApi.codec.value
        // Records each send's channel and decoded payload, then replies with null, which
        // RemovalCallback logs as no reply.
        val messenger = messaging.BinaryMessenger { channel, message, reply ->
            sent += channel to codec.decodeMessage(message)
            reply(null)
        }
        val manager = InstanceManager(FinalizationListener(PigeonApi(messenger)))
        // Removes the cleanup posted by the constructor, so cleanup runs only when the test calls
        // run.
        manager.handler.removeCallbacks(manager.cleanupTask)
        val instance = Any()
        val tracked = TrackedReference(instance, manager.referenceQueue)
        manager.identifiers[tracked] = 7L
        manager.weakInstances[7L] = tracked
        manager.strongInstances[7L] = instance
        // An enqueued reference with no identifier is drained without any send.
        TrackedReference(Any(), manager.referenceQueue).enqueue()
        tracked.enqueue()
        run(manager, 5)
        // Exactly one message goes out, on a channel ending in .removeStrongReference.
        assertTrue(sent.single().first.endsWith(".removeStrongReference"))
        // Its payload is the list [7], the identifier of the enqueued tracked reference.
        assertEquals(listOf(7L), sent[0].second)
        // Both maps that held identifier 7 are emptied.
        assertTrue(manager.weakInstances.isEmpty() && manager.strongInstances.isEmpty())
        // A finished cleanup posts itself again.
        assertTrue(manager.handler.hasCallbacks(manager.cleanupTask))

        manager.handler.removeCallbacks(manager.cleanupTask)
        // Once stopped is set, a run should leave the newly enqueued reference in referenceQueue
        // and post no further cleanup.
        manager.stopped = true
        TrackedReference(Any(), manager.referenceQueue).enqueue()
        run(manager, 5)
        assertNotNull(manager.referenceQueue.poll())
        assertFalse(manager.handler.hasCallbacks(manager.cleanupTask))
    }
}
