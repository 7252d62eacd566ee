/*
 * Holds a remaining count, a lock, a done flag and an error; finish sets done.
 */
package sync

class CountDownGate(@JvmField var remaining: Long) {
    @JvmField val lock = Any()
    @JvmField var done = false
    @JvmField var error: Throwable? = null

    fun finish() {
        done = true
    }
}
