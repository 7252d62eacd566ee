/*
 * Runs submitted tasks one at a time, in submission order, on top of another Executor. execute
 * adds each task to a queue and, if no drain is active, hands the wrapped executor one RunnerTask
 * whose runQueued drains the queue.
 */
package serial

import java.util.ArrayDeque
import java.util.concurrent.Executor

class SerialExecutor(@JvmField val executor: Executor) : Executor {
    private val queue = ArrayDeque<Runnable>()
    private var running = false

    @Synchronized
    override fun execute(task: Runnable) {
        queue.add(task)
        if (!running) executor.execute(actions.RunnerTask(this, 13))
        // running is set inside the same lock, so a second execute made before the drain starts
        // only queues its task.
        running = true
    }

    fun runQueued() {
        while (true) {
            // Polling and clearing running share one lock, so a task added after the queue empties
            // finds running false and posts a new drain. Tasks run outside the lock. If one
            // throws, the loop ends with running still true.
            val task = synchronized(this) { queue.poll().also { running = it != null } } ?: return
            task.run()
        }
    }
}
