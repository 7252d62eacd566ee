/*
 * Tests that a fan-out frame callback reaches the listener before the renderer stores the frame
 * time, and that the refresher queues message 2 only when a render is pending or forced.
 */
package player.video

import android.os.Handler
import android.os.Looper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoTest {
    private val renderer = VideoRenderer(Handler(Looper.getMainLooper()))

    @Test fun frameGoesToListenerThenRenderer() {
        val seen = ArrayList<Long>()
        // Reading lastPresentationTimeUs here yields 0, which shows the listener ran before the
        // renderer recorded 5.
        val listener = render.FrameMetadataListener { time, release, _, _ -> seen += listOf(time, release, renderer.lastPresentationTimeUs) }
        FanOutVideoListener(renderer, listener).onVideoFrameAboutToBeRendered(5, 6, media.TrackFormat(), null)
        assertEquals(listOf(5L, 6L, 0L), seen)
        assertEquals(5L, renderer.lastPresentationTimeUs)
    }

    @Test fun refreshSentOnlyWhenPendingOrForced() {
        val refresher = PlaybackRefresher(renderer)
        refresher.scheduleRefresh()
        assertFalse(renderer.handler.hasMessages(2))
        renderer.renderPending = true
        refresher.scheduleRefresh()
        assertTrue(renderer.handler.hasMessages(2))
        // Cleared so the forced case below cannot pass on the earlier message.
        renderer.handler.removeMessages(2)
        renderer.renderPending = false
        renderer.forceRefresh = true
        refresher.scheduleRefresh()
        assertTrue(renderer.handler.hasMessages(2))
    }
}
