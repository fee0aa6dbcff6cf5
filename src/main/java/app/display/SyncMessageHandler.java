package app.display;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.alvifen.source.ServiceFg;
import com.alvifen.source.SourceActivity;

import analytics.Analytics;
import app.channel.ConnectionHolder;
import app.channel.Message;
import app.channel.MessageHandler;
import app.common.AppUtil;
import app.common.ConfigStore;
import app.common.UpgradeDownloadHub;

import permission.Permissions;

import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message handler for one channel of a connection; the value 4 is passed to the superclass as
 * given.
 */
public final class SyncMessageHandler extends MessageHandler {
    public static volatile SyncMessageHandler instance;
    public static Method isConnectedMethod;

    public volatile String sinkMac;

    public SyncMessageHandler() {
        super(4);
    }

    /**
     * Double-checked lazy creation. The volatile field keeps other threads from seeing a
     * half-built instance, and only one instance is ever created.
     */
    public static SyncMessageHandler getInstance() {
        if (instance == null) {
            synchronized (SyncMessageHandler.class) {
                if (instance == null) {
                    instance = new SyncMessageHandler();
                }
            }
        }
        return instance;
    }

    /**
     * The connection must be stored before start and before any send below. The later steps
     * use it, and each one is skipped once the handler reports closed.
     */
    public final void onChannelReady(ConnectionHolder holder) {
        connection = holder;

        start();

        // queue the first message directly on the new connection
        ConnectionHolder conn = connection;
        // This empty message (length 0) goes straight onto the connection's send queue instead of
        // through sendMessage, so it is queued ahead of the device info and time messages.
        Message first = conn.obtainMessage(0);
        first.length = 0;
        first.dest = 3;
        first.type = 1;
        ConfigStore queue = conn.sendQueue;
        // The monitor of the queue list must be held to call notifyAll, or
        // IllegalMonitorStateException is thrown. notifyAll wakes any thread waiting on that list
        // for work.
        synchronized ((List) queue.prefs) {
            ((List) queue.prefs).add(first);
            ((List) queue.prefs).notifyAll();
        }

        UsbConnectionManager.getInstance().scheduleScreenInfo(true);

        // device info
        if (!isClosed()) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("brand", Build.BRAND);
                jo.put("model", Build.MODEL);
                byte[] bs = jo.toString().getBytes(StandardCharsets.UTF_8);
                // obtainMessage may return null, and then this message is silently not sent.
                Message msg = obtainMessage(bs.length);
                if (null != msg) {
                    msg.begin();
                    msg.putBytes(bs);
                    msg.dest = 3;
                    msg.type = 4;
                    sendMessage(msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // current time
        if (!isClosed()) {
            Calendar calendar = Calendar.getInstance();

            // Holds six 4-byte ints, 6 × 4 = 24 bytes, in the order year, month, day, hour,
            // minute, second. ByteBuffer writes them big-endian by default.
            final ByteBuffer buffer = ByteBuffer.allocate(24);

            final int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so 1 is added to send months as 1 to 12.
            final int month = calendar.get(Calendar.MONTH) + 1;
            final int day = calendar.get(Calendar.DAY_OF_MONTH);
            final int hour = calendar.get(Calendar.HOUR_OF_DAY);
            final int minute = calendar.get(Calendar.MINUTE);
            final int second = calendar.get(Calendar.SECOND);
            ((Buffer) buffer).clear();
            buffer.putInt(year);
            buffer.putInt(month);
            buffer.putInt(day);
            buffer.putInt(hour);
            buffer.putInt(minute);
            buffer.putInt(second);
            ((Buffer) buffer).flip();

            // The capacity equals the 24 bytes written. flip has set the limit to 24 and the
            // position to 0, so putBuffer copies all six ints.
            final Message message = obtainMessage(buffer.capacity());
            if (message != null) {
                message.begin();
                message.putBuffer(buffer);
                message.dest = 3;
                message.type = 6;
                sendMessage(message);
            }
        }
    }


    @Override
    public final void onMessage(Message msg) {
        // Dispatches on message type. Types not listed here are ignored.
        switch (msg.type) {
            case 1: {
                // An empty payload is ignored, so sinkMac keeps its previous value. The header is
                // read first so readBytes starts at the payload.
                if (msg.length > 0) {
                    byte[] bytes = new byte[msg.length];
                    msg.readHeader();
                    msg.readBytes(bytes, msg.length);
                    sinkMac = new String(bytes, StandardCharsets.UTF_8);
                    AppUtil.logDebug("SyncSourceService", "MSG_QUERY_SOURCE_BT_INFO sinkMac = " + sinkMac);
                    requestBtConnection();
                }
                break;
            }
            case 2: {
                Intent intent = new Intent();
                intent.setAction("action.set_orientation");
                intent.setClass(context, ServiceFg.class);
                intent.putExtra("extra_orientation", -1);
                ServiceFg.startServiceSafely(context, intent);
                break;
            }
            case 3: {
                // Payloads shorter than 11 bytes are ignored. A key or value length that is
                // negative or larger than the whole payload ends the case before any allocation.
                if (msg.length>=11) {
                    msg.readHeader();
                    byte type = msg.buffer.get();
                    int key_length = msg.readInt();
                    if (key_length < 0 || key_length > msg.length) {
                        break;
                    }
                    byte[] dest = new byte[key_length];
                    msg.readBytes(dest, dest.length);
                    String key = new String(dest, StandardCharsets.UTF_8);
                    int val_length = msg.readInt();
                    if (val_length < 0 || val_length > msg.length) {
                        break;
                    }
                    dest = new byte[val_length];
                    msg.readBytes(dest, dest.length);
                    AppUtil.logDebug("SyncSourceService", "MSG_SET_SYSTEM_SETTINGS set type=" + type + " key=" + key + " value=" + new String(dest, StandardCharsets.UTF_8));
                }
                break;
            }
            case 4: {
                // A home-key request that arrives after close is dropped.
                if (!isClosed()) {
                    Intent intent = new Intent();
                    intent.setAction("action.key_home");
                    intent.setClass(context, ServiceFg.class);
                    ServiceFg.startServiceSafely(context, intent);
                }
                break;
            }
            case 5: {
                if (msg.length > 0) {
                    byte[] bytes = new byte[msg.length];
                    msg.readHeader();
                    msg.readBytes(bytes, msg.length);

                    final String info = new String(bytes, StandardCharsets.UTF_8);
                    AppUtil.logDebug("SyncSourceService", "MSG_DEVICE_INFO info = " + info);
                    // optString turns missing fields into empty strings. Malformed JSON is only
                    // logged and no analytics are recorded.
                    try {
                        final JSONObject jo = new JSONObject(info);
                        final String brand = jo.optString("brand");
                        final String model = jo.optString("model");
                        final String custom = jo.optString("custom");
                        final String serial = jo.optString("serial");

                        Analytics.reportEventValue("sinkInfo", brand + '-' + model + '-' + custom);
                        Analytics.reportEventValue("sinkSerial", serial + '-' + brand + '-' + model + '-' + custom);

                        final String version = jo.optString("version");
                        // Platform and patch are recorded only when the peer sends a non-empty
                        // version.
                        if (!TextUtils.isEmpty(version)) {
                            final String platform = jo.optString("platform");
                            final String patch = jo.optString("patch");

                            Analytics.reportEventValue("sinkVersion", platform + '-' + patch + '-' + version);
                            Analytics.reportEventValue("sinkSerialv2", platform + '-' + serial);
                        }
                    } catch (JSONException e) {
                        AppUtil.logError("SyncSourceService", "MSG_DEVICE_INFO info = " + info, e);
                    }
                }
                break;
            }
            case 7: {
                if (msg.length>0) {
                    // Payload layout is int info length, info bytes, int signature length, then
                    // signature bytes. Each length is bounded by the total payload length.
                    msg.readHeader();
                    int dest_length = msg.readInt();
                    if (dest_length < 0 || dest_length > msg.length) {
                        break;
                    }
                    byte[] dest = new byte[dest_length];
                    msg.readBytes(dest, dest.length);
                    dest_length = msg.readInt();
                    if (dest_length < 0 || dest_length > msg.length) {
                        break;
                    }
                    byte[] signBytes = new byte[dest_length];
                    msg.readBytes(signBytes, signBytes.length);

                    // The signature goes to the save task as an okio ByteString. Its MD5 and
                    // base64url forms are used only for logging here.
                    ByteString data = ByteString.of(signBytes);
                    AppUtil.logDebug("SyncSourceService", "byteString "+data.md5()+" base64"+data.base64Url());

                    String info = new String(dest, StandardCharsets.UTF_8);
                    AppUtil.logDebug("SyncSourceService", "MSG_BACKUP_LICENSE info = " + info);
                    // The save runs on the shared executor, not the handler thread. Any failure
                    // here, including a JSON error or a rejected task, is answered with result
                    // -100 so the peer still gets a reply.
                    try {
                        JSONObject jo = new JSONObject(info);
                        String board = jo.optString("board");
                        String patch = jo.optString("patch");
                        String time = jo.optString("time");
                        String serial = jo.optString("serial");
                        String licType = jo.optString("licType");

                        ((Executor) UpgradeDownloadHub.getInstance().fragmentRef).execute(new LicenseUploadTask(this, serial, board, patch, time, data, licType));
                    } catch (Exception e) {
                        AppUtil.logError("SyncSourceService", "MSG_BACKUP_LICENSE info = " + info, e);
                        sendLicenseResult("xxx", "xxx", -100);
                    }
                }
                break;
            }
            // A query runs on the executor with serial, board and licType. Unlike a backup, a
            // parse failure sends no result back.
            case 8: {
                if (msg.length > 0) {
                    byte[] bytes = new byte[msg.length];
                    msg.readHeader();
                    msg.readBytes(bytes, msg.length);

                    final String info = new String(bytes, StandardCharsets.UTF_8);
                    AppUtil.logDebug("SyncSourceService", "MSG_QUERY_LICENSE info = " + info);
                    try {
                        JSONObject jo = new JSONObject(info);
                        String board = jo.optString("board");
                        String patch = jo.optString("patch");
                        String time = jo.optString("time");
                        String serial = jo.optString("serial");
                        String licType = jo.optString("licType");

                        ((Executor) UpgradeDownloadHub.getInstance().fragmentRef).execute(new LicenseQueryTask(this, serial, board, licType));
                    } catch (Exception e) {
                        AppUtil.logError("SyncSourceService", "MSG_QUERY_LICENSE info = " + info, e);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Payload layout is int result, int doneTime length, doneTime bytes, int serial length, serial
     * bytes. For example, a 19-byte doneTime and an 8-byte serial give 4 + 4 + 19 + 4 + 8 = 39
     * bytes. Both strings must be non-null.
     */
    public final void sendLicenseResult(String doneTime, String serial, int result) {
        if (!isClosed()) {
            byte[] bytes0 = doneTime.getBytes(StandardCharsets.UTF_8);
            byte[] bytes1 = serial.getBytes(StandardCharsets.UTF_8);
            int length = bytes0.length + 8 + 4 + bytes1.length;
            Message msg = obtainMessage(length);
            if (null != msg) {
                msg.dest = 3;
                msg.type = 9;
                msg.begin();
                msg.putInt(result);
                msg.putInt(bytes0.length);
                msg.putBytes(bytes0);
                msg.putInt(bytes1.length);
                msg.putBytes(bytes1);
                sendMessage(msg);
                AppUtil.logDebug("SyncSourceService", "send answerBackLicenseResult result="+result);
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first one that fails, starting an activity
     * action for the user. The whole flow runs again when Bluetooth turns on, through
     * onBtStateChanged.
     */
    public final void requestBtConnection() {
        // The volatile field is read once so every check below uses the same address.
        final String mac = sinkMac;
        if (TextUtils.isEmpty(mac)) {
            return;
        }

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if (!AppUtil.hasPermissions(context, Permissions.btPermissions)) {
                SourceActivity.startWithAction(context, "com.alvifen.action.request_bt_permission");
                return;
            }

            // 1. is enable
            if (!adapter.isEnabled()) {
                SourceActivity.startWithAction(context, "com.alvifen.action.request_bt_enable");
                return;
            }

            // 2. is connected
            for (final BluetoothDevice d : adapter.getBondedDevices()) {
                if (mac.equals(d.getAddress())) {
                    boolean stop = false;

                    // The reflected isConnected method is looked up once and cached in a static
                    // field. If the lookup or the call fails, stop stays false and the flow
                    // continues as if the device were not connected.
                    if (isConnectedMethod==null) {
                        try {
                            isConnectedMethod = d.getClass().getMethod("isConnected");
                        } catch (NoSuchMethodException e) {
                            AppUtil.logError("SyncSourceService", "isConnected", e);
                        }
                    }

                    if (isConnectedMethod!=null) {
                        try {
                            stop = (Boolean)isConnectedMethod.invoke(d);
                        } catch (Exception e) {
                            AppUtil.logError("SyncSourceService", "isConnected invoke", e);
                        }
                    }

                    if (stop) {
                        AppUtil.logDebug("SyncSourceService", "already connect bt, so skip discovery " + d);
                        return;
                    }
                }
            }

            // 3. is discovery mode
            if (adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                SourceActivity.startWithAction(context, "com.alvifen.action.request_bt_discoverable");
                return;
            }

            // 4. send the local adapter name
            final byte[] bytes = adapter.getName().getBytes(StandardCharsets.UTF_8);
            final Message msg = obtainMessage(bytes.length);
            if (null != msg) {
                msg.begin();
                msg.putBytes(bytes);
                msg.dest = 3;
                msg.type = 2;
                sendMessage(msg);
                AppUtil.logDebug("SyncSourceService", "send bt msg " + msg);
            }
        }
    }

    /**
     * Ignored after close. Only a change to on starts a new connection attempt.
     */
    public final void onBtStateChanged(boolean open) {
        if (isClosed()) {
            return;
        }

        if (open) {
            requestBtConnection();
        }
    }

    public final void sendScreenInfo(int width, int height, int orientation, int rotation) {
        if (!isClosed()) {
            // Payload is four 4-byte ints, 4 × 4 = 16 bytes: width, height, orientation, rotation.
            Message msg = obtainMessage(4*4);
            if (null != msg) {
                msg.dest = 3;
                msg.type = 3;
                msg.begin();
                msg.putInt(width);
                msg.putInt(height);
                msg.putInt(orientation);
                msg.putInt(rotation);
                sendMessage(msg);
                AppUtil.logDebug("SyncSourceService", "send sendScreenInfo w=" + width + " h=" + height + " ori=" + orientation + " rot=" + rotation + " " + msg.dump());
            }
        }
    }
}
