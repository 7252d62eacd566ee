/*
 * Holds a timeline, an index and a position in microseconds as final fields that only the
 * constructor sets.
 */
package player.video;

import media.MediaTimeline;

public final class QueuedFrame {
    public final MediaTimeline track;
    public final int index;
    public final long positionUs;

    public QueuedFrame(MediaTimeline track, int index, long positionUs) {
        this.track = track;
        this.index = index;
        this.positionUs = positionUs;
    }
}
