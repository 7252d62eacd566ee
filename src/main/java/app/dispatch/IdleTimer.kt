/*
 * Mutable holders for an elapsed-time count, the state that wraps its holder, and a ready flag.
 */
package app.dispatch

class IdleTimer(@JvmField val state: IdleState) {
    @JvmField var elapsedMillis = 0L
}

class IdleState(@JvmField val holder: Any)

class IdleTarget {
    @JvmField var ready = false
}
