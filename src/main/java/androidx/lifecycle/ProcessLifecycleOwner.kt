/*
 * Holds started and resumed counters, pause and stop flags, and a LifecycleRegistry that it
 * exposes as its lifecycle.
 */
package androidx.lifecycle

class ProcessLifecycleOwner : LifecycleOwner {
    @JvmField var startedCounter = 0
    @JvmField var resumedCounter = 0
    @JvmField var pauseSent = false
    @JvmField var stopSent = false
    @JvmField val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = registry
}
