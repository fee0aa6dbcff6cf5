/*
 * Runs as an Android service that reacts to USB accessory attachment, start intents and
 * configuration changes, and shows the connection state in a foreground notification.
 * onStartCommand dispatches on the intent action: it requests USB permission or forwards a
 * matching accessory to UsbConnectionManager's handler, toggles a floating overlay window and its
 * forced screen orientation, or starts projection. onCreate registers a broadcast receiver and
 * adds the state listener to the manager's shared list, and onDestroy undoes both. The wake lock
 * is shared with the static acquireWakeLockAndOrientation and guarded by lock.
 */
package com.alvifen.source;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import app.display.DisplaySourceService;
import app.display.LocalBinder;
import app.display.OrientationListener;
import app.display.ServiceStateListener;
import app.display.UsbAccessoryReceiver;
import app.display.UsbConnectionManager;
import app.overlay.FloatingWindow;

import app.common.AppUtil;

public class ServiceFg extends Service {

  private static final String TAG = "Usb-ServiceFg";

  /**
   * Created once in the constructor, so every onBind call hands out the same binder.
   */
  public final LocalBinder binder;
  public Handler handler;
  public UsbManager usbManager;
  public UsbAccessoryReceiver receiver;
  public PowerManager.WakeLock wakeLock;
  public OrientationListener orientationListener;

  public FloatingWindow overlay;

  /**
   * Guards wakeLock, which acquireWakeLockAndOrientation creates and releaseResources releases.
   */
  public final Object lock = new Object();
  /**
   * Built in the constructor so that onCreate adds, and onDestroy removes, the same listener
   * instance.
   */
  public final ServiceStateListener callback;

  public ServiceFg() {
    binder = new LocalBinder();
    callback = new ServiceStateListener(this);
  }

  @Override
  public final IBinder onBind(Intent intent) {
    AppUtil.logDebug(TAG, "onBind intent=" + intent);
    return binder;
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Any configuration change, such as a rotation, asks the manager to refresh screen
    // information.
    UsbConnectionManager.getInstance().scheduleScreenInfo(true);
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    AppUtil.logDebug(TAG, "onCreate");

    // The no-argument Handler binds to the looper of the calling thread, which for onCreate is the
    // main thread.
    handler = new Handler();
    usbManager = (UsbManager) getSystemService(USB_SERVICE);

    // The null check keeps the receiver from being registered twice; it listens for the permission
    // result that handleAccessory requests.
    if (receiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.tc.source.ACTION_USB_ACCESSORY_PERMISSION");
      filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

      receiver = new UsbAccessoryReceiver(this);
      registerReceiver(receiver, filter);
    }
    UsbConnectionManager manager = UsbConnectionManager.getInstance();
    if (callback != null) {
      // Synchronizes on the manager's list because it is shared, and the contains check keeps the
      // listener from being added twice.
      synchronized (manager.stateListeners) {
        if (!manager.stateListeners.contains(callback)) {
          manager.stateListeners.add(callback);
        }
      }
    }
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    // Releases the wake lock and orientation listener first, then detaches the overlay, and only
    // then unregisters the receiver and listener.
    releaseResources();
    hideOverlay();

    if (receiver != null) {
      unregisterReceiver(receiver);
      receiver = null;
    }
    UsbConnectionManager manager = UsbConnectionManager.getInstance();
    synchronized (manager.stateListeners) {
      manager.stateListeners.remove(callback);
    }
    AppUtil.logDebug(TAG, "onDestroy");
  }

  @Override
  public final void onLowMemory() {
    super.onLowMemory();
    AppUtil.logDebug(TAG, "onLowMemory");
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    AppUtil.logDebug(TAG, "onStartCommand " + intent);

    String action = intent.getAction();
    if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
      UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
      if (accessory != null) {
        handleAccessory(accessory);
      }
    } else if ("action.set_orientation".equals(action)) {
      // Only an attached overlay with a fixed portrait or landscape request counts; otherwise
      // AppUtil.getOrientation supplies the value.
      int curOrientation = Configuration.ORIENTATION_UNDEFINED;
      if (overlay != null && overlay.view != null && overlay.view.getParent() != null) {
        int screenOrientation = overlay.layoutParams.screenOrientation;
        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
          curOrientation = Configuration.ORIENTATION_PORTRAIT;
        } else if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
          curOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }
      }
      if (curOrientation == Configuration.ORIENTATION_UNDEFINED) {
        curOrientation = AppUtil.getOrientation(getApplicationContext());
      }
      // Toggles the current orientation. Landscape becomes portrait, and portrait or any other
      // value becomes landscape: a portrait overlay (ORIENTATION_PORTRAIT) yields
      // ORIENTATION_LANDSCAPE.
      int orientation = Configuration.ORIENTATION_LANDSCAPE != curOrientation ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
      // Without overlay permission the overlay is left unchanged, and SourceActivity receives the
      // requested orientation so it can ask for the permission.
      if (!Settings.canDrawOverlays(getApplicationContext())) {
        Toast.makeText(getApplicationContext(), R.string.toast_no_overlay_permission, Toast.LENGTH_LONG).show();
        AppUtil.logDebug(TAG, "request overlay permission");
        Intent requestIntent = new Intent();
        requestIntent.setClass(this, SourceActivity.class);
        requestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        requestIntent.setAction("com.alvifen.action.request_overlay_permission");
        requestIntent.putExtra("extra_orientation", orientation);
        startActivity(requestIntent);
        return START_NOT_STICKY;
      }
      // showOverlay creates and attaches the window if needed, because updateViewLayout below
      // needs an attached view.
      showOverlay();
      boolean land = Configuration.ORIENTATION_LANDSCAPE == orientation;
      AppUtil.logDebug("OverlayView", "setOrientation land=" + land + " old=" + overlay.layoutParams.screenOrientation);
      if (land) {
        overlay.layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
      } else {
        overlay.layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      }
      // Pushes the changed screenOrientation to the attached overlay window.
      overlay.windowManager.updateViewLayout(overlay.view, overlay.layoutParams);
    } else if ("action.show_or_hide_overlay".equals(action)) {
      boolean show = intent.getBooleanExtra("extra_show", false);
      if (show) {
        showOverlay();
      } else {
        hideOverlay();
      }
    } else if ("action.key_home".equals(action)) {
      hideOverlay();
    } else if ("action.key_start_projection".equals(action)) {
      UsbConnectionManager.getInstance();
      DisplaySourceService service = DisplaySourceService.getInstance();
      // compareAndSet clears the pending flag atomically, so only one start request consumes it.
      // The flag is cleared even when projection is already running (idle false).
      if (service.projectionStarting.compareAndSet(true, false) && service.idle.get()) {
        service.requestProjection();
      }
    } else {
      // Any other action, including an intent with no action, refreshes the foreground
      // notification. States without text (for example 0 or 4) post nothing.
      int state = UsbConnectionManager.getInstance().getState();
      String status = getStatusText(state);
      if (status != null) {
        Notification notification = buildNotification(status);
        startForegroundCompat(notification);
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public final void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
    AppUtil.logDebug(TAG, "onTaskRemoved intent=" + rootIntent);
  }

  /**
   * Creates the wake lock once and acquires it only when it is not held, so the single release in
   * releaseResources is enough. The orientation listener is likewise created once but enabled on
   * every call.
   */
  public static void acquireWakeLockAndOrientation(ServiceFg service) {
    synchronized (service.lock) {
      if (service.wakeLock == null) {
        PowerManager powerManager = (PowerManager) service.getSystemService(POWER_SERVICE);
        service.wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Mirror::Mirroring");
      }
      if (!service.wakeLock.isHeld()) {
        service.wakeLock.acquire();
      }
    }
    if (service.orientationListener == null) {
      service.orientationListener = new OrientationListener(service.getApplicationContext());
    }
    service.orientationListener.enable();
  }

  /**
   * Any exception thrown by startService is printed and swallowed, so the caller carries on.
   */
  public static void startServiceSafely(Context context, Intent intent) {
    try {
      context.startService(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Both paths use id 100, so each call replaces the same foreground notification instead of
   * adding a new one.
   */
  public final void startForegroundCompat(Notification notification) {
    // 根据不同系统版本使用不同的前台服务启动方式
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ServiceCompat.startForeground(this, 100, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE);
    } else {
      startForeground(100, notification);
    }
  }

  /**
   * Maps a connection state to a notification text: 1, 5 and 6 give "connecting", 2 gives
   * "connected" and 3 gives "mirroring". Every other value returns null, which onStartCommand uses
   * to skip the notification.
   */
  public final String getStatusText(int state) {
    String status = null;
    switch (state) {
      case 1:
      case 5:
      case 6:
        status = getString(R.string.connecting);
        break;

      case 2:
        status = getString(R.string.connected);
        break;

      case 3:
        status = getString(R.string.mirroring);
        break;

      default:
        break;
    }
    return status;
  }

  public final void showOverlay() {
    // Returns silently without overlay permission, because addView would fail for this window
    // type.
    if (!Settings.canDrawOverlays(getApplicationContext())) {
      return;
    }
    // The FloatingWindow is built once and kept after hideOverlay, so later calls only re-attach
    // the same view.
    if (overlay == null) {
      overlay = new FloatingWindow();
      Context context = getApplicationContext();
      if (overlay.view == null) {
        overlay.windowManager = context.getSystemService(WindowManager.class);
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Wrap-content size and the not-focusable and not-touchable flags keep the overlay from
        // taking input away from the app underneath.
        overlay.layoutParams = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT);
        overlay.layoutParams.setTitle("Navi Entry");
        overlay.layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        overlay.layoutParams.windowAnimations = 0;
        // Starts unspecified, so the window forces no orientation until the set_orientation action
        // sets one.
        overlay.layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        overlay.view = View.inflate(context, R.layout.navi_entry, null);
      }
    }
    // The parent check keeps the view from being added twice when showOverlay is called
    // repeatedly.
    if (overlay.view.getParent() == null) {
      overlay.windowManager.addView(overlay.view, overlay.layoutParams);
    }
    AppUtil.logDebug(TAG, "showOverlay");
  }

  public final void hideOverlay() {
    if (overlay != null) {
      // Only an attached view is removed. Resetting the orientation means an overlay shown again
      // does not reapply the old forced orientation.
      if (overlay.view.getParent() != null) {
        overlay.windowManager.removeView(overlay.view);
        overlay.layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
      }
      AppUtil.logDebug(TAG, "hideOverlay");
    }
  }

  public final Notification buildNotification(String status){

    // 创建通知渠道
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // This id must match the one passed to the builder below, or the notification would have no
      // channel on Android O and later.
      String channelId = "CarNotification";
      NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);

      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      // The channel is created on every call; it is only skipped when the NotificationManager is
      // null.
      if (manager != null) {
        manager.createNotificationChannel(channel);
      }
    }
    // 创建通知
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CarNotification");

    builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
    builder.setSmallIcon(R.drawable.ic_record_notification);
    builder.setContentTitle(getString(R.string.app_name));
    builder.setContentText(status);
    builder.setWhen(System.currentTimeMillis());

    // 创建一个回到当前应用的 PendingIntent
    Intent notificationIntent = new Intent(this, SourceActivity.class);
    PendingIntent pendingIntent;
    // Android S and later require a mutability flag, so the immutable flag is used there, while
    // older versions update an existing intent with request code 1.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
    } else {
      pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    builder.setContentIntent(pendingIntent);

    return builder.build();
  }

  public final void releaseResources() {
    synchronized (lock) {
      // The isHeld check avoids releasing a lock that is not held. Setting the field to null makes
      // the next acquireWakeLockAndOrientation create a fresh lock.
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
      wakeLock = null;
    }
    if (orientationListener != null) {
      // The orientation listener is only disabled, not cleared, so a later acquire re-enables the
      // same instance.
      orientationListener.disable();
    }
  }

  public final void handleAccessory(UsbAccessory accessory) {
    // Without permission, the request's result comes back as a broadcast to the receiver
    // registered in onCreate, and this call does nothing more.
    if (!usbManager.hasPermission(accessory)) {
      AppUtil.logDebug(TAG, "Prompting the user for access to the accessory.");
      Intent intent = new Intent("com.tc.source.ACTION_USB_ACCESSORY_PERMISSION");
      intent.setPackage(getPackageName());

      // Mutable, so that the USB service can add its extras (Android S and later need the flag).
      PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
      usbManager.requestPermission(accessory, permissionIntent);
      return;
    }
    // Ignore the accessory if it is not a display sink.
    if (!("TripleCam".equals(accessory.getManufacturer()) && "CarKit".equals(accessory.getModel()))) {
      AppUtil.logDebug(TAG, "Not connecting to USB accessory because it is not an accessory display sink: " + accessory);
      return;
    }
    // Attempt to connect to the accessory display sink.
    Handler uiHandler = UsbConnectionManager.getInstance().handler;
    // Message what 0 carries the accessory to the manager's handler, which takes over the
    // connection from here.
    uiHandler.sendMessage(uiHandler.obtainMessage(0, accessory));
  }

}
