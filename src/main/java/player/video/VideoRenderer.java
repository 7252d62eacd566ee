/*
 * Implements FrameMetadataListener by recording the presentation time of each frame about to be
 * rendered. It also carries a Handler and two flags that callers set and read.
 */
package player.video;

import android.media.MediaFormat;
import android.os.Handler;

import media.TrackFormat;
import render.FrameMetadataListener;

public final class VideoRenderer implements FrameMetadataListener {
    public final Handler handler;
    public boolean renderPending;
    public boolean forceRefresh;
    public long lastPresentationTimeUs;

    public VideoRenderer(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, TrackFormat format, MediaFormat mediaFormat) {
        // Each call overwrites the previous time; the release time and both formats are ignored.
        lastPresentationTimeUs = presentationTimeUs;
    }
}
