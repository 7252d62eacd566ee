package androidx.lifecycle

// a: started activities, b: resumed ones, c: ON_PAUSE sent, d: ON_STOP sent.
class ProcessLifecycleOwner : LifecycleOwner {
    @JvmField var a = 0
    @JvmField var b = 0
    @JvmField var c = false
    @JvmField var d = false
    @JvmField val f = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = f
}
