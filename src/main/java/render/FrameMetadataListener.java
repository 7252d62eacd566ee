/*
 * Callback for a video frame about to be rendered, with its presentation time in microseconds,
 * release time in nanoseconds, and its formats.
 */
package render;

import android.media.MediaFormat;

import media.TrackFormat;

public interface FrameMetadataListener {
    void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, TrackFormat format, MediaFormat mediaFormat);
}
