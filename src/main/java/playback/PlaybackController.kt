/*
 * PlaybackController holds a change listener; PlaybackTracker holds a pending count.
 */
package playback

class PlaybackController(@JvmField val listener: Listener) {
    fun interface Listener {
        fun notifyChanged()
    }
}

class PlaybackTracker {
    @JvmField var pendingCount = 0
}
