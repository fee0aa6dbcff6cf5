/*
 * Runs Wi-Fi Direct: start creates a channel, registers a receiver for four P2P actions and
 * reports Wi-Fi state. With location permission it also requests peers and connection info, whose
 * replies reach the listener through PeersAvailableListener and P2pConnectionInfoListener. stop
 * reverses this so start can run again. The int constructor reuses the same fields for getOpenId,
 * which caches the package name and signature hash in them and calls a binder proxy.
 */
package app.p2p;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.display.P2pChannelListener;
import app.display.UsbConnectionManager;
import app.openid.OpenIdProxy;
import app.openidclient.OpenIdConnection;

import com.alvifen.source.BReceiverWifiP2P;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.common.AppUtil;

/**
 * WifiP2pHelper
 */
public final class WifiP2pHelper {

    public static WifiP2pHelper instance;

    // 获取OpenId时这些字段另作他用：服务代理、包名、签名hash
    public Object wifiP2pManager;
    public Object channel;
    public Object context;
    public Object receiver;
    public Object listener;

    /**
     * OpenId form: listener becomes an OpenIdConnection for this helper, and the cached values
     * start empty.
     */
    public WifiP2pHelper(int mode) {
        wifiP2pManager = null;
        channel = null;
        context = null;
        receiver = new Object();
        listener = new OpenIdConnection(this);
    }

    public WifiP2pHelper() {
        receiver = null;
        listener = null;
    }

    public static WifiP2pHelper getInstance() {
        if (instance == null) {
            synchronized (WifiP2pHelper.class) {
                if (instance == null) {
                    instance = new WifiP2pHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 获取OpenId
     */
    public String getOpenId(Context context)  throws RemoteException {
        // The package name is cached in channel on first use; an empty cached value is replaced by
        // the calling context's package.
        String vendorPackage = (String) this.channel;
        if (TextUtils.isEmpty(vendorPackage)) {
            this.channel = vendorPackage = context.getPackageName();
        }
        String vendorHash = (String) this.context;
        // The hash is computed only while the cached value is empty; if the package or SHA-1
        // lookup fails it stays null, and the next call tries again.
        if (TextUtils.isEmpty(vendorHash)) {
            vendorHash = null;
            // 获取应用签名
            Signature[] vendorCertificates = null;
            try {
                vendorCertificates = context.getPackageManager().getPackageInfo(vendorPackage, PackageManager.GET_SIGNATURES).signatures;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // hash描述：MessageDigest：是信息（文本或二进制文件等）在转换成安全的加密摘要集的过程。可使用 MessageDigest 类生成消息摘要：Message Digest Algorithms
            if (vendorCertificates != null && vendorCertificates.length > 0) {
                byte[] certificate = vendorCertificates[0].toByteArray();
                MessageDigest digest = null;
                try {
                    digest = MessageDigest.getInstance("SHA1");
                    if (digest != null) {
                        byte[] hash = digest.digest(certificate);
                        StringBuilder sb = new StringBuilder();
                        for (byte b : hash) {
                            // OR-ing in 0x100 forces three hex digits, so substring(1, 3) keeps a
                            // leading zero: byte 0x0F gives 10f then 0f, byte 0xA5 gives 1a5 then
                            // a5.
                            sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
                        }
                        vendorHash = sb.toString();
                    }
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
            this.context = vendorHash;
        }
        return this.getOpenId(vendorPackage, vendorHash);
    }

    /**
     * @param packageName 包名
     * @param signature   应用签名，hash
     * @return openId
     * @throws RemoteException
     */
    private String getOpenId(String packageName, String signature) throws RemoteException {
        // Here wifiP2pManager must hold the OpenIdProxy whose remote binder receives the call.
        OpenIdProxy proxy = (OpenIdProxy) wifiP2pManager;
        //aidl调用,返回系统应用OpenId
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String openId;
        try {
            // The parcel carries the interface token, package name, signature hash and then a
            // fixed id-type string, sent as the first transaction code.
            data.writeInterfaceToken("com.heytap.openid.IOpenID");
            data.writeString(packageName);
            data.writeString(signature);
            data.writeString("OUID");
            proxy.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // readException rethrows any exception the remote side reported before the reply
            // string is read; the parcels are recycled on every path.
            reply.readException();
            openId = reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
        // 为空则返回空
        return TextUtils.isEmpty(openId) ? "" : openId;
    }

    /**
     * 开始监听P2P
     */
    public void start(Context context, P2pChannelListener listener) {
        // The application context is stored even when the method returns early below.
        this.context = context.getApplicationContext();
        // P2P服务
        wifiP2pManager = context.getSystemService(WifiP2pManager.class);
        if (wifiP2pManager == null) {
            return;
        }
        // 已连接
        if (channel != null) {
            // A channel left by an earlier start makes this call a no-op, so stop must run before
            // start can rebuild it.
            return;
        }
        AppUtil.logDebug("WifiP2pHelper", "start");
        {
            this.listener = listener;
        }
        // 初始化P2P
        Context appContext = (Context) this.context;
        // The channel is bound to the main looper, so its callbacks arrive on the main thread, and
        // the listener is told if the framework drops the channel.
        channel = ((WifiP2pManager) wifiP2pManager).initialize(appContext, appContext.getMainLooper(), listener);
        // The receiver is registered only once; stop unregisters it and clears the field, so the
        // next start registers it anew.
        if (receiver == null) {
            BReceiverWifiP2P wifiP2pReceiver = new BReceiverWifiP2P((WifiP2pManager) wifiP2pManager, (WifiP2pManager.Channel) channel, listener);
            receiver = wifiP2pReceiver;

            IntentFilter wifiP2pIntentFilter = new IntentFilter();
            wifiP2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION); //在使用Wi-Fi直连时，如果你的应用程序关心Wi-Fi是否可用，要监听这个广播
            wifiP2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION); //在使用Wi-Fi直连时，如果你的应用程序关心设备列表的变化，要监听这个广播
            wifiP2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION); //在使用Wi-Fi直连时，如果你的应用程序关心设备连接状态的变化，要监听这个广播
            wifiP2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION); //在使用Wi-Fi直连时，如果你的应用程序关心设备自身的一些WIFI P2P详情信息变化，要监听这个广播

            appContext.registerReceiver(wifiP2pReceiver, wifiP2pIntentFilter);
        }

        // 查询Wi-Fi是否关闭
        WifiManager wifiManager = context.getSystemService(WifiManager.class);
        if (wifiManager != null) {
            ((P2pChannelListener) this.listener).onWifiP2pEnabled(wifiManager.isWifiEnabled());
        }
        // 需要定位权限才能请求对等设备列表
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without fine-location permission, the channel and receiver stay set up but no peers
            // or connection info are requested.
            return;
        }
        ((WifiP2pManager) wifiP2pManager).requestPeers((WifiP2pManager.Channel) channel, new PeersAvailableListener(this));

        // 向 WifiP2pManager请求连接信息
        ((WifiP2pManager) wifiP2pManager).requestConnectionInfo((WifiP2pManager.Channel) channel, new P2pConnectionInfoListener(this));
    }


    /**
     * 停止P2P
     */
    public void stop() {
        // Discovery stop and group removal come first because both need the channel, which is
        // closed and cleared further down.
        AppUtil.logDebug("WifiP2pHelper", "stop");
        // 停止查找 P2P 设备
        stopDiscovery();
        // 移除P2P组
        removeGroup();
        // Queued message 9 is cancelled before message 10 is sent, so no earlier 9 is handled
        // after stopping.
        Handler handler = UsbConnectionManager.getInstance().handler;
        handler.removeMessages(9);
        handler.sendEmptyMessage(10);
        // 停止监听
        if (receiver != null) {
            ((Context) context).unregisterReceiver((BReceiverWifiP2P) receiver);
            receiver = null;
        }
        // 释放资源
        if (channel != null) {
            // Channel.close exists only from API 27; below that the channel is simply dropped, and
            // the field is cleared so a later start builds a new one.
            if (Build.VERSION_CODES.O_MR1 <= Build.VERSION.SDK_INT) {
                try {
                    ((WifiP2pManager.Channel) channel).close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            channel = null;
        }
    }

    /**
     * 移除P2P组
     */
    public void removeGroup() {
        // Does nothing before start or after stop, when the manager or channel is missing;
        // ActionResultListener only logs the result, under code 0.
        if (wifiP2pManager != null && channel != null) {
            ((WifiP2pManager) wifiP2pManager).removeGroup((WifiP2pManager.Channel) channel, new ActionResultListener(this, 0));
        }
    }

    /**
     * 停止查找
     */
    public void stopDiscovery() {
        // Code 3 falls into ActionResultListener's default branch, which logs the result as
        // stopPeerDiscovery.
        if (wifiP2pManager != null && channel != null) {
            ((WifiP2pManager) wifiP2pManager).stopPeerDiscovery((WifiP2pManager.Channel) channel, new ActionResultListener(this, 3));
        } else {
            AppUtil.logError("WifiP2pHelper", "wifiP2pManager is null or channel is null");
        }
    }
}
