/*
 * Wraps each encoded buffer from MediaCodec in a session message addressed to destination 1 and
 * sends it. Codec config buffers get type 3. When bit 4 of audioFlags is set, other frames get
 * type 7 and carry a millisecond time delta and their size ahead of the data. Otherwise they get
 * type 2.
 */
package app.display;

import android.media.MediaCodec;

import app.channel.Message;

import java.nio.ByteBuffer;

public final class FrameWriter {

    public final boolean timestampHeader;
    public final DisplaySourceService session;

    public FrameWriter(DisplaySourceService session) {
        this.session = session;
        timestampHeader = (session.audioFlags & 4) > 0;
    }

    public final void writeFrame(ByteBuffer frame, MediaCodec.BufferInfo info) {
        int size = info.size;
        int msgSize = size;
        if (timestampHeader) {
            // room for the timestamp and the frame size
            msgSize += 12;
        }
        // Narrows the buffer to exactly the encoded bytes so that putBuffer copies only those;
        // offset 16 and size 100 give position 16 and limit 116.
        frame.limit(info.offset + size);
        frame.position(info.offset);
        Message msg = session.obtainMessage(msgSize);
        // If obtainMessage returns null, the frame is dropped without being sent.
        if (msg != null) {
            msg.dest = 1;
            msg.begin();
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                msg.type = 3;
            } else if (timestampHeader) {
                // presentationTimeUs 5,000,000 becomes 5000 ms; with lastFrameTime 4960 the delta
                // is 40. This delta (8 bytes) and the int size (4 bytes) fill the 12 extra bytes
                // reserved above.
                long timeDeltaMs = (info.presentationTimeUs / 1000L) - session.lastFrameTime;
                // The long is written straight into the underlying buffer, so length is raised by
                // 8 here by hand, unlike the int written through putInt.
                msg.length += 8;
                msg.buffer.putLong(timeDeltaMs);
                msg.putInt(info.size);
                msg.type = 7;
            } else {
                msg.type = 2;
            }
            msg.putBuffer(frame);
            session.sendMessage(msg);
        }

    }
}
