package app.transport;

import android.content.res.Configuration;
import android.hardware.usb.UsbAccessory;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.channel.ConnectionHolder;
import app.display.DisplaySourceService;
import app.display.ParcelStream;
import app.display.SecurityHandler;
import app.display.SocketStream;
import app.display.SyncMessageHandler;
import app.display.UsbConnectionManager;
import app.p2p.WifiP2pHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.common.AppUtil;

/**
 * The message loop of UsbConnectionManager, on its own thread:
 * 0 open the accessory (obj UsbAccessory), 5/6 security answer not received in time,
 * 7 send the screen info (obj Boolean: send it after a short delay), 9 connect to the P2P
 * group owner (obj WifiP2pInfo), 10 close the P2P socket connection, 11/12 activity resumed /
 * paused, 14 stop the P2P search.
 */
public final class UsbHandler extends Handler {
    public static final String TAG = "UManager";
    // Time the sink has to answer both security checks before the connection is dropped.
    public static final long SECURITY_TIMEOUT_MS = 10000L;
    // A delayed screen info is sent after this time, when rotation has settled.
    public static final long SCREEN_INFO_DELAY_MS = 1000L;
    // The sink listens on this TCP port of the group owner; the system property sink.port overrides it.
    public static final int DEFAULT_SINK_PORT = 8888;
    public static final int CONNECT_TIMEOUT_MS = 5000;

    public final UsbConnectionManager manager;

    public UsbHandler(UsbConnectionManager manager, Looper looper, int mode) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public final void handleMessage(Message msg) {
        UsbConnectionManager manager = this.manager;
        switch (msg.what) {
            case 0:
                openAccessory((UsbAccessory) msg.obj);
                break;
            case 5:
            case 6:
                // Teardown first: stopping the display service sets state 2 on its way out.
                AppUtil.logError(TAG, "security check timeout " + msg.what);
                manager.disconnectAccessory();
                manager.setState(6);
                break;
            case 7:
                if (Boolean.TRUE.equals(msg.obj)) {
                    sendMessageDelayed(obtainMessage(7, Boolean.FALSE), SCREEN_INFO_DELAY_MS);
                } else {
                    sendScreenInfo();
                }
                break;
            case 9:
                connectP2p((WifiP2pInfo) msg.obj);
                break;
            case 10:
                manager.connectingNetwork = false;
                if (manager.p2pStream != null) {
                    AppUtil.logDebug(TAG, "close p2p connection");
                    manager.disconnectAccessory();
                    manager.setState(0);
                }
                break;
            case 11:
                manager.discoverOnStart = true;
                manager.startDiscovery();
                break;
            case 12:
                manager.discoverOnStart = false;
                removeMessages(14);
                stopDiscovery();
                break;
            case 14:
                stopDiscovery();
                break;
            default:
                break;
        }
    }

    public final void openAccessory(UsbAccessory accessory) {
        UsbConnectionManager manager = this.manager;
        if (manager.accessory != null) {
            AppUtil.logDebug(TAG, "Already connected to accessory: " + manager.accessory);
            return;
        }
        AppUtil.logDebug(TAG, "Connecting to accessory: " + accessory);
        manager.setState(1);
        ParcelFileDescriptor fd = manager.usbManager.openAccessory(accessory);
        if (fd == null) {
            AppUtil.logError(TAG, "Could not obtain accessory connection.");
            manager.setState(0);
            return;
        }
        ParcelStream stream = new ParcelStream(fd);
        manager.accessory = accessory;
        manager.accessoryStream = stream;
        startConnection(stream);
    }

    /**
     * The socket is connected off this thread; the connection then starts back on it.
     */
    public final void connectP2p(final WifiP2pInfo info) {
        final UsbConnectionManager manager = this.manager;
        if (manager.p2pStream != null || manager.connectingNetwork || info.groupOwnerAddress == null) {
            return;
        }
        manager.connectingNetwork = true;
        manager.setState(1);
        final int port = Integer.getInteger("sink.port", DEFAULT_SINK_PORT);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = new Socket();
                SocketStream connected = null;
                try {
                    AppUtil.logDebug(TAG, "connect " + info.groupOwnerAddress + ":" + port);
                    socket.connect(new InetSocketAddress(info.groupOwnerAddress, port), CONNECT_TIMEOUT_MS);
                    connected = new SocketStream(socket);
                } catch (IOException e) {
                    AppUtil.logError(TAG, "p2p socket connect failed", e);
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
                final SocketStream stream = connected;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Message 10 clears connectingNetwork while the connect was running.
                        if (stream != null && manager.connectingNetwork) {
                            manager.connectingNetwork = false;
                            manager.p2pStream = stream;
                            startConnection(stream);
                        } else {
                            if (stream != null) {
                                stream.close();
                            }
                            manager.connectingNetwork = false;
                            manager.setState(0);
                        }
                    }
                });
            }
        }, "p2p-connect").start();
    }

    /**
     * Handlers are registered and the timeouts queued before the reader starts, so no answer can
     * come before them.
     */
    public final void startConnection(ConnectionHolder holder) {
        UsbConnectionManager manager = this.manager;
        manager.connection = holder;
        holder.setListener(manager.sourceHandle);
        SecurityHandler security = SecurityHandler.getInstance();
        security.connection = holder;
        security.start();
        DisplaySourceService display = DisplaySourceService.getInstance();
        display.connection = holder;
        display.start();
        SyncMessageHandler.getInstance().onChannelReady(holder);
        manager.setState(2);
        sendEmptyMessageDelayed(5, SECURITY_TIMEOUT_MS);
        sendEmptyMessageDelayed(6, SECURITY_TIMEOUT_MS);
        holder.start();
    }

    public final void sendScreenInfo() {
        Display display = manager.application.getSystemService(WindowManager.class).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        Configuration configuration = manager.application.getResources().getConfiguration();
        SyncMessageHandler.getInstance().sendScreenInfo(metrics.widthPixels, metrics.heightPixels, configuration.orientation, display.getRotation());
    }

    /**
     * Ends the search; a state still showing the search goes back to not connected.
     */
    public final void stopDiscovery() {
        WifiP2pHelper.getInstance().stopDiscovery();
        if (manager.getState() == 4) {
            manager.setState(0);
        }
    }
}
