/*
 * Posts message 2 to the renderer's handler so the renderer refreshes when it has outstanding
 * work.
 */
package player.video;

public final class PlaybackRefresher {
    public final VideoRenderer renderer;

    public PlaybackRefresher(VideoRenderer renderer) {
        this.renderer = renderer;
    }

    public final void scheduleRefresh() {
        // Does nothing when neither flag is set.
        if (renderer.renderPending || renderer.forceRefresh) {
            renderer.handler.sendEmptyMessage(2);
        }
    }
}
