/*
 * Pairs a session with a new AudioBuffer and records whether bit 2 of the session's audioFlags
 * asks for a timestamp header.
 */
package app.display;

import capture.AudioBuffer;

public final class AudioStreamSink {

    public final DisplaySourceService session;
    public final AudioBuffer buffer;
    public final boolean timestampHeader;

    public AudioStreamSink(DisplaySourceService session) {
        this.session = session;
        buffer = new AudioBuffer();
        timestampHeader = (session.audioFlags & 2) > 0;
    }
}
