// Stands in for the display sink, a car display unit (a device the tests cannot have): a TCP
// server on 127.0.0.1 that speaks the channel's framing (u16 dest, u16 type, i32 payload length,
// all big-endian, then the payload), prints and keeps every frame it receives, and sends the
// frames a test names. A test starts it, points the system property sink.port at port() and
// closes it.
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class SinkStandIn implements AutoCloseable {
    public static final class Frame {
        public final int dest, type;
        public final byte[] payload;

        Frame(int dest, int type, byte[] payload) {
            this.dest = dest;
            this.type = type;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return dest + "/" + type + "/" + new String(payload, StandardCharsets.UTF_8);
        }
    }

    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    private final LinkedBlockingQueue<Frame> received = new LinkedBlockingQueue<>();
    private Socket socket;

    public SinkStandIn() throws IOException {
        server.setSoTimeout(10000);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Waits for the phone to connect, then reads its frames on a thread of its own. */
    public void accept() throws IOException {
        socket = server.accept();
        socket.setTcpNoDelay(true);
        new Thread(() -> {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    int dest = in.readUnsignedShort(), type = in.readUnsignedShort();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    Frame f = new Frame(dest, type, payload);
                    System.out.println("sink <- " + f);
                    received.add(f);
                }
            } catch (IOException e) {
                received.add(new Frame(-1, -1, new byte[0])); // end of stream
            }
        }, "sink-reader").start();
    }

    public static byte[] frame(int dest, int type, byte[] payload) {
        return ByteBuffer.allocate(8 + payload.length).putShort((short) dest).putShort((short) type)
                .putInt(payload.length).put(payload).array();
    }

    /** Writes the frames' bytes in one go, or one byte per write when split is true. */
    public void send(boolean split, byte[]... frames) throws IOException {
        // One stream for all: the phone may close the link (and the reader this socket) right after
        // the last write, and asking the closed socket for its stream again would throw.
        OutputStream out = socket.getOutputStream();
        for (byte[] f : frames) {
            for (int i = 0; i < f.length; i += split ? 1 : f.length) {
                out.write(f, i, split ? 1 : f.length);
                out.flush();
            }
        }
    }

    /** The next frame received, failing after ten seconds. */
    public Frame next() throws InterruptedException {
        Frame f = received.poll(10, TimeUnit.SECONDS);
        if (f == null) {
            throw new AssertionError("the sink received nothing more");
        }
        return f;
    }

    /** The next frame with this dest and type, skipping others; (-1, -1) is the end of stream. */
    public Frame next(int dest, int type) throws InterruptedException {
        Frame f;
        do {
            f = next();
        } while ((f.dest != dest || f.type != type) && f.dest != -1);
        if (f.dest != dest) {
            throw new AssertionError("stream ended before " + dest + "/" + type);
        }
        return f;
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (socket != null) {
            socket.close();
        }
    }
}
