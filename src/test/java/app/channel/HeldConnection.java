package app.channel;

/**
 * A connection with no sink behind it, for tests that feed frames through dispatch and read what
 * the app sends from sendQueue: reading ends the stream, writing and closing do nothing.
 */
public class HeldConnection extends ConnectionHolder {
    public int read(byte[] dest, int max) { return -1; }
    public void write(byte[] bytes, int offset, int length) { }
    public void close() { }
}
