/*
 * Sets the session's frameAvailable flag under frameLock whenever any SurfaceTexture reports a new
 * frame; the texture argument is ignored.
 */
package app.display;

import android.graphics.SurfaceTexture;

public final class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {

    public final DisplaySourceService session;

    public FrameAvailableListener(DisplaySourceService session) {
        this.session = session;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture unused) {
        synchronized (session.frameLock) {
            session.frameAvailable = true;
        }
    }
}
