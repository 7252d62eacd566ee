/*
 * Runs work on the given Looper's thread through a single Handler. executor posts each task at
 * once, and enqueueAfterDelay posts it after delayMs milliseconds.
 */
package async

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

class AsyncQueue(looper: Looper) {
    private val handler = Handler(looper)
    @JvmField val executor = Executor { handler.post(it) }

    fun enqueueAfterDelay(timerId: TimerId, delayMs: Long, task: Runnable): Runnable {
        handler.postDelayed(task, delayMs)
        // The posted Runnable itself is handed back as the handle for the scheduled task.
        return task
    }
}

enum class TimerId { INDEX_BACKFILL, GARBAGE_COLLECTION }
