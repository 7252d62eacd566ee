/*
 * Posts its callback to the calling thread's Choreographer for the next frame.
 */
package render

import android.view.Choreographer

class FrameScheduler(@JvmField val callback: Choreographer.FrameCallback) {
    fun scheduleFrame() = Choreographer.getInstance().postFrameCallback(callback)
}
