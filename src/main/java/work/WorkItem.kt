/*
 * Pairs an action with a SerialExecutor.
 */
package work

class WorkItem(@JvmField val executor: serial.SerialExecutor, @JvmField val action: Runnable)
