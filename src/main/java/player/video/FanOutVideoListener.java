/*
 * Forwards each frame-about-to-be-rendered callback to two targets, the wrapped listener and then
 * the video renderer, passing the same four arguments unchanged.
 */
package player.video;

import android.media.MediaFormat;

import media.TrackFormat;
import render.FrameMetadataListener;

public final class FanOutVideoListener implements FrameMetadataListener {
    public final VideoRenderer sink;
    public final FrameMetadataListener listener;

    public FanOutVideoListener(VideoRenderer sink, FrameMetadataListener listener) {
        this.sink = sink;
        this.listener = listener;
    }

    @Override
    public final void onVideoFrameAboutToBeRendered(
            long presentationTimeUs,
            long releaseTimeNs,
            TrackFormat format,
            MediaFormat mediaFormat) {
        // The wrapped listener is notified before the renderer, so if this call throws, the
        // renderer never sees the frame.
        listener.onVideoFrameAboutToBeRendered(presentationTimeUs, releaseTimeNs, format, mediaFormat);

        sink.onVideoFrameAboutToBeRendered(presentationTimeUs, releaseTimeNs, format, mediaFormat);
    }
}
