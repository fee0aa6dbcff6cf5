package app.channel;

import app.common.ConfigStore;
import app.display.SourceHandle;
import app.display.UsbConnectionManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

import app.common.AppUtil;

/**
 * One stream connection to the sink. A reader thread cuts the input into frames (see Message for
 * the header) and hands each to the MessageHandler registered for its dest; a writer thread sends
 * what sendMessage queued. A read or write failure, or end of stream, ends both threads and is
 * reported to the listener, which makes the UsbConnectionManager reset.
 */
public abstract class ConnectionHolder {
    public static final String TAG = "ConnectionHolder";
    // USB accessory reads must ask for a whole bulk transfer or the rest of it is lost.
    public static final int READ_SIZE = 16384;
    // A frame longer than this cannot come from the sink: the stream is out of step.
    public static final int MAX_PAYLOAD = 1 << 20;
    // obtainMessage gives nothing while this many messages wait to be written.
    public static final int MAX_QUEUED = 64;

    public boolean blocking;
    // prefs: messages waiting to be written (take() waits on it); victims: free messages.
    public final ConfigStore sendQueue = new ConfigStore(1);
    public final HashMap<Integer, MessageHandler> handlers = new HashMap<>();
    public volatile Connectable listener;
    public volatile boolean closed;

    public abstract int read(byte[] dest, int max) throws IOException;

    public abstract void write(byte[] bytes, int offset, int length) throws IOException;

    public abstract void close();

    public final void setListener(Connectable listener) {
        this.listener = listener;
    }

    public final void register(MessageHandler handler) {
        synchronized (handlers) {
            handlers.put(handler.id, handler);
        }
    }

    public final void unregister(MessageHandler handler) {
        synchronized (handlers) {
            if (handlers.get(handler.id) == handler) {
                handlers.remove(handler.id);
            }
        }
    }

    /**
     * A message for sending with room for size payload bytes, or null while too many wait.
     */
    public final Message obtainMessage(int size) {
        synchronized ((List) sendQueue.prefs) {
            if (((List) sendQueue.prefs).size() >= MAX_QUEUED) {
                return null;
            }
        }
        return allocate(size);
    }

    /**
     * The smallest free message that is large enough, else a new one.
     */
    public final Message allocate(int size) {
        List<Object> free = (List<Object>) sendQueue.victims;
        synchronized (free) {
            Message best = null;
            for (Object o : free) {
                Message m = (Message) o;
                if (m.buffer.capacity() >= Message.HEADER_SIZE + size
                        && (best == null || m.buffer.capacity() < best.buffer.capacity())) {
                    best = m;
                }
            }
            if (best != null) {
                free.remove(best);
                best.begin();
                return best;
            }
        }
        Message m = new Message(size);
        m.begin();
        return m;
    }

    public final void recycle(Message msg) {
        sendQueue.offer(msg);
    }

    public final void send(Message msg) {
        synchronized ((List) sendQueue.prefs) {
            ((List<Object>) sendQueue.prefs).add(msg);
            ((List) sendQueue.prefs).notifyAll();
        }
    }

    /**
     * Starts the reader and writer threads; register the handlers first.
     */
    public final void start() {
        Thread readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "channel-reader");
        Thread writerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeLoop();
            }
        }, "channel-writer");
        readerThread.setDaemon(true);
        writerThread.setDaemon(true);
        readerThread.start();
        writerThread.start();
    }

    public final void readLoop() {
        byte[] chunk = new byte[READ_SIZE];
        ByteBuffer pending = ByteBuffer.allocate(READ_SIZE * 2);
        int need = Message.HEADER_SIZE;
        try {
            while (!closed) {
                // Sockets are asked only for what the current frame still lacks.
                int n = read(chunk, blocking ? READ_SIZE : Math.min(READ_SIZE, Math.max(need, 1)));
                if (n < 0) {
                    throw new IOException("End of stream.");
                }
                if (pending.remaining() < n) {
                    ByteBuffer bigger = ByteBuffer.allocate(Math.max(pending.capacity() * 2, pending.position() + n));
                    pending.flip();
                    bigger.put(pending);
                    pending = bigger;
                }
                pending.put(chunk, 0, n);
                pending.flip();
                need = Message.HEADER_SIZE - pending.remaining();
                while (pending.remaining() >= Message.HEADER_SIZE) {
                    int start = pending.position();
                    int dest = pending.getShort(start) & 0xFFFF;
                    int type = pending.getShort(start + 2) & 0xFFFF;
                    int length = pending.getInt(start + 4);
                    if (length < 0 || length > MAX_PAYLOAD) {
                        throw new IOException("Malformed frame dest=" + dest + " type=" + type + " length=" + length);
                    }
                    if (pending.remaining() < Message.HEADER_SIZE + length) {
                        need = Message.HEADER_SIZE + length - pending.remaining();
                        break;
                    }
                    Message msg = allocate(length);
                    int dataLimit = pending.limit();
                    pending.limit(start + Message.HEADER_SIZE + length);
                    msg.buffer.clear();
                    msg.buffer.put(pending);
                    pending.limit(dataLimit);
                    msg.dest = dest;
                    msg.type = type;
                    msg.length = length;
                    dispatch(msg);
                    need = Message.HEADER_SIZE - pending.remaining();
                }
                pending.compact();
            }
        } catch (IOException | RuntimeException e) {
            fail(e);
        }
    }

    public final void dispatch(Message msg) {
        MessageHandler handler;
        synchronized (handlers) {
            handler = handlers.get(msg.dest);
        }
        if (handler == null) {
            AppUtil.logError(TAG, "No handler for " + msg.dump());
            recycle(msg);
            return;
        }
        handler.post(msg);
    }

    public final void writeLoop() {
        try {
            while (!closed) {
                Message msg = (Message) sendQueue.take();
                if (msg == null) {
                    continue;
                }
                ByteBuffer b = msg.buffer;
                b.putShort(0, (short) msg.dest);
                b.putShort(2, (short) msg.type);
                b.putInt(4, msg.length);
                write(b.array(), 0, Message.HEADER_SIZE + msg.length);
                recycle(msg);
            }
        } catch (IOException | RuntimeException e) {
            fail(e);
        }
    }

    /**
     * Ends both threads; the first failure is reported, once, on the manager's thread.
     */
    public final void fail(Throwable e) {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        sendQueue.wakeWaiters();
        Connectable l = listener;
        AppUtil.logError(TAG, "Connection failed, listener=" + l, e);
        if (l != null) {
            final UsbConnectionManager manager = (UsbConnectionManager) ((SourceHandle) l).target;
            final ConnectionHolder holder = this;
            manager.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A newer connection may have replaced this one meanwhile.
                    if (manager.connection == holder) {
                        manager.reset();
                    }
                }
            });
        }
    }
}
