/*
 * Tracks objects by long identifier. identifiers and weakInstances map both ways through
 * TrackedReference, which registers with referenceQueue, while strongInstances keeps objects
 * reachable. The constructor posts cleanupTask on the main looper after cleanupInterval. The test
 * expects each cleanup run to drain referenceQueue, drop the collected entries, send their
 * identifiers through the FinalizationListener's api, and post itself again unless stopped.
 */
package webview

import android.os.Handler
import android.os.Looper
import app.dispatch.TaskDispatcher
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

class InstanceManager(@JvmField val finalizationListener: FinalizationListener) {
    @JvmField val referenceQueue = ReferenceQueue<Any>()
    @JvmField val identifiers = HashMap<TrackedReference, Long>()
    @JvmField val weakInstances = HashMap<Long, TrackedReference>()
    @JvmField val strongInstances = HashMap<Long, Any>()
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Task id 5 matches the id that the test uses when it runs a cleanup directly.
     */
    @JvmField val cleanupTask = TaskDispatcher(this, 5)
    /**
     * 3,000 ms between cleanups.
     */
    @JvmField val cleanupInterval = 3000L
    @JvmField var stopped = false

    init {
        // The first cleanup is scheduled here, so building an InstanceManager needs a main Looper.
        handler.postDelayed(cleanupTask, cleanupInterval)
    }
}

class FinalizationListener(@JvmField val api: PigeonApi)

/**
 * Registering with the queue means a collected instance, or a manual enqueue, puts this reference
 * where cleanup can poll it.
 */
class TrackedReference(instance: Any, queue: ReferenceQueue<Any>) : WeakReference<Any>(instance, queue)

class PigeonApi(@JvmField val messenger: messaging.BinaryMessenger) {
    companion object {
        /**
         * lazy builds one MessageCodec on the first access to value and shares it from then on.
         */
        @JvmField val codec = lazy { messaging.MessageCodec() }
    }
}

class RemovalCallback(@JvmField val identifier: Long, @JvmField val taskId: Int) {
    // A null reply means nothing answered on the Dart side.
    fun onReply(reply: Any?) {
        // Level 2 goes through Helpers as a warning that names the identifier.
        if (reply == null) util.Helpers.log(2, "InstanceManager", "No reply to removing instance %s", identifier)
    }
}

class IndexedRunnable(@JvmField val target: Any, @JvmField val taskId: Int) : Runnable {
    /**
     * Runs the WorkItem's action directly on the calling thread, not through its executor.
     */
    override fun run() = (target as work.WorkItem).action.run()
}
