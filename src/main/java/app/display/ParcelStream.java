/*
 * Wraps a ParcelFileDescriptor as a blocking ConnectionHolder. Its input and output streams share
 * the same descriptor. close releases the descriptor and nulls all three fields; read and write
 * then throw IOException.
 */
package app.display;

import android.os.ParcelFileDescriptor;

import app.channel.ConnectionHolder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ParcelStream extends ConnectionHolder {

    public ParcelFileDescriptor pfd;
    public FileInputStream input;
    public FileOutputStream output;

    public ParcelStream(ParcelFileDescriptor fd) {
        blocking = true;

        pfd = fd;
        input = new FileInputStream(fd.getFileDescriptor());
        output = new FileOutputStream(fd.getFileDescriptor());
    }

    @Override
    public final void close() {
        // A repeated close sees pfd as null and does nothing. The fields are nulled even if
        // closing fails.
        try {
            if (pfd != null) {
                pfd.close();
            }
        }catch (IOException e) {
            // a failed close is ignored
        }
        pfd = null;
        input = null;
        output = null;
    }

    @Override
    public final int read(byte[] dest, int max) throws IOException {
        // The local copy makes the null check and the read use the same reference.
        final FileInputStream in = input;
        if (in == null) {
            throw new IOException("Stream was closed.");
        }
        // Fills dest from index 0 with at most max bytes and returns the count, or -1 at end of
        // stream.
        return in.read(dest, 0, max);
    }

    @Override
    public final void write(byte[] bytes, int offset, int length) throws IOException {
        final FileOutputStream out = output;
        if (out == null) {
            throw new IOException("Stream was closed.");
        }
        out.write(bytes, offset, length);
        // Each write is flushed before returning.
        out.flush();
    }
}
