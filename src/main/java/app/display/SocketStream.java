/*
 * Wraps a connected Socket as a non-blocking ConnectionHolder and caches its input and output
 * streams. close shuts the input, then the output, then the socket. Each step has its own try, so
 * a failure in one still lets the later ones run.
 */
package app.display;

import app.channel.ConnectionHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class SocketStream extends ConnectionHolder {
    public Socket socket;
    public InputStream input;
    public OutputStream output;

    /**
     * The constructor propagates any IOException from obtaining the socket's streams.
     */
    public SocketStream(Socket socket) throws IOException {
        blocking = false;

        this.socket = socket;
        input = socket.getInputStream();
        output = socket.getOutputStream();
    }

    @Override
    public final void close() {
        if (input != null) {
            try {
                input.close();
                // A stream reference is cleared only after it closes successfully; a failed close
                // leaves it set.
                input = null;
            } catch (IOException e) {
               e.printStackTrace();
            }
        }

        if (output != null) {
            try {
                output.close();
                output = null;
            } catch (IOException e) {
               e.printStackTrace();
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The socket reference is cleared whether or not closing succeeded.
            socket = null;
        }
    }

    @Override
    public final int read(byte[] dest, int max) throws IOException {
        // Reads at most max bytes into dest from index 0 and returns the count, or -1 at end of
        // stream.
        return input.read(dest, 0, max);
    }

    @Override
    public final void write(byte[] bytes, int offset, int length) throws IOException {
        // The write is not flushed here.
        output.write(bytes, offset, length);
    }
}
