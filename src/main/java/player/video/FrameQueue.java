/*
 * Queues frame parameters and exposes the next frame and a position in microseconds.
 */
package player.video;

import media.MediaParameters;

public interface FrameQueue {
    default boolean isReady() {
        return false;
    }

    void queueFrame(MediaParameters frame);

    MediaParameters peekFrame();

    long getPositionUs();
}
