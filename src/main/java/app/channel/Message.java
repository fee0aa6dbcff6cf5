package app.channel;

import java.nio.ByteBuffer;

/**
 * One message of the channel. The buffer holds the wire header (HEADER_SIZE bytes: u16 dest,
 * u16 type, i32 payload length, big-endian) followed by the payload; length counts payload bytes
 * only. headerLength is not part of the wire header: senders use it to note the size of the
 * sub-header they put at the start of their payload (audio uses 5 or 8).
 */
public final class Message {
    public static final int HEADER_SIZE = 8;

    public final ByteBuffer buffer;
    public int length;
    public int type;
    public int dest;
    public int headerLength;

    public Message(int size) {
        buffer = ByteBuffer.allocate(HEADER_SIZE + size);
    }

    /**
     * Starts a new payload: write position after the header, length 0. dest and type are kept.
     */
    public final void begin() {
        buffer.clear();
        buffer.position(HEADER_SIZE);
        length = 0;
        headerLength = 0;
    }

    public final void putInt(int value) {
        buffer.putInt(value);
        length += 4;
    }

    public final void putBytes(byte[] bytes) {
        buffer.put(bytes);
        length += bytes.length;
    }

    public final void putBuffer(ByteBuffer src) {
        int n = src.remaining();
        buffer.put(src);
        length += n;
    }

    /**
     * Read position after the header; reads cannot run past the payload.
     */
    public final void readHeader() {
        buffer.limit(HEADER_SIZE + length);
        buffer.position(HEADER_SIZE);
    }

    public final int readInt() {
        return buffer.getInt();
    }

    public final void readBytes(byte[] dst, int len) {
        buffer.get(dst, 0, len);
    }

    public final String dump() {
        return "dest=" + dest + " type=" + type + " length=" + length + " headerLength=" + headerLength;
    }

    @Override
    public String toString() {
        return "Message{" + dump() + "}";
    }
}
