package app.channel;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import app.common.AppUtil;

/**
 * The service for one dest id of the connection. Messages for it run on its own thread, one at a
 * time and in order of arrival.
 */
public abstract class MessageHandler {
    public final int id;
    public Context context;
    public volatile ConnectionHolder connection;
    public volatile boolean started;
    public final ExecutorService thread;

    public MessageHandler(final int id) {
        this.id = id;
        thread = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "handler-" + id);
                t.setDaemon(true);
                return t;
            }
        });
    }

    public abstract void onMessage(Message msg);

    /**
     * Registers with the connection set beforehand, so its messages reach onMessage.
     */
    public void start() {
        ConnectionHolder conn = connection;
        if (conn != null) {
            conn.register(this);
        }
        started = true;
    }

    public void stop() {
        started = false;
        ConnectionHolder conn = connection;
        if (conn != null) {
            conn.unregister(this);
        }
        connection = null;
    }

    public final boolean isClosed() {
        ConnectionHolder conn = connection;
        return !started || conn == null || conn.closed;
    }

    /**
     * Runs onMessage on this handler's thread. A message whose own length fields run past its
     * payload ends in a buffer underflow and is dropped.
     */
    public final void post(final Message msg) {
        final ConnectionHolder conn = connection;
        thread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isClosed()) {
                        onMessage(msg);
                    }
                } catch (RuntimeException e) {
                    AppUtil.logError("MessageHandler", "Dropped malformed " + msg.dump(), e);
                } finally {
                    if (conn != null) {
                        conn.recycle(msg);
                    }
                }
            }
        });
    }

    /**
     * Null once closed or while the connection has too many messages waiting.
     */
    public final Message obtainMessage(int size) {
        ConnectionHolder conn = connection;
        if (conn == null || isClosed()) {
            return null;
        }
        return conn.obtainMessage(size);
    }

    public final void sendMessage(Message msg) {
        ConnectionHolder conn = connection;
        if (conn != null && !isClosed()) {
            conn.send(msg);
        }
    }

    public final void sendCommand(int dest, int type) {
        Message msg = obtainMessage(0);
        if (msg != null) {
            msg.dest = dest;
            msg.type = type;
            sendMessage(msg);
        }
    }
}
