/*
 * GcStateHolder keeps the store, the collector, the queue, a has-run flag and the scheduled task;
 * StreamStateHolder keeps cancelled and closed flags.
 */
package holders

class GcStateHolder(@JvmField val localStore: Any, @JvmField val collector: Any, @JvmField val queue: Any) {
    @JvmField var hasRun = false
    @JvmField var task: Any? = null
}

class StreamStateHolder {
    @JvmField var cancelled = false
    @JvmField var closed = false
}
