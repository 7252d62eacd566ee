/*
 * Runnable that drains a SerialExecutor's queue by calling runQueued on target.
 */
package actions

class RunnerTask(@JvmField val target: Any, @JvmField val taskId: Int) : Runnable {
    override fun run() = (target as serial.SerialExecutor).runQueued()
}
