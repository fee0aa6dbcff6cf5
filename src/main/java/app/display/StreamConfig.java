package app.display;

import capture.AudioBuffer;

public final class StreamConfig {

    public final DisplaySourceService session;
    public final AudioBuffer buffer;
    public final boolean useFlag2;

    public StreamConfig(DisplaySourceService session) {
        this.session = session;
        buffer = new AudioBuffer();
        // Tests the bit with value 2 in audioFlags; each config gets its own new AudioBuffer.
        useFlag2 = (session.audioFlags & 2) > 0;
    }
}
