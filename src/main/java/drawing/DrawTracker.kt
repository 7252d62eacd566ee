/*
 * DrawnReporter keeps a clearable callback; notifyDrawn runs the tracker's listener once for each
 * call.
 */
package drawing

class DrawnReporter(@JvmField var onDrawn: Runnable?)

class DrawTracker(@JvmField val listener: Runnable) {
    companion object {
        @JvmStatic
        fun notifyDrawn(tracker: DrawTracker) = tracker.listener.run()
    }
}
