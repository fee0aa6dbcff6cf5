/*
 * Serves several roles, chosen by what its two fields hold. The no-argument constructor, used by
 * the shared instance, pairs a three-thread pool with a main-thread executor. With the
 * two-argument form, the logging methods fan each call out to two Loggers. The download callbacks
 * drive an upgrade dialog held weakly in fragmentRef and strongly in listener, and onCallback
 * builds text from a string prefix. Each method casts the fields to the type it needs, so calling
 * one on an instance built for another role fails with ClassCastException.
 */
package app.common;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import app.display.TaskRunnable;
import app.display.UpgradeProgressTask;
import app.display.UpgradeRunnable;

import app.logging.Logger;

import com.alvifen.source.ApplicationSource;
import com.alvifen.source.FragmentDialogUpgrade;
import com.alvifen.source.R;
import com.umeng.umcrash.UMCrashCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;

/**
 * 升级下载中心
 */
public final class UpgradeDownloadHub implements Logger, UMCrashCallback {

    public static volatile UpgradeDownloadHub instance;
    /**
     * Double-checked lazy creation; volatile keeps a partly built instance from being seen by
     * other threads.
     */
    public static UpgradeDownloadHub getInstance() {
        if (instance == null) {
            synchronized (UpgradeDownloadHub.class) {
                if (instance == null) {
                    instance = new UpgradeDownloadHub();
                }
            }
        }
        return instance;
    }

    // 两个字段按用途持有不同对象：日志器、执行器、弹窗及其弱引用或字符串
    public final Object listener;

    public final Object fragmentRef;

    public UpgradeDownloadHub(Object listener, Object fragmentRef) {
        this.listener = listener;
        this.fragmentRef = fragmentRef;
    }

    /**
     * fragmentRef holds a fixed pool of 3 worker threads, and listener runs work on the main
     * thread.
     */
    public UpgradeDownloadHub() {
        this.fragmentRef = Executors.newFixedThreadPool(3);
        this.listener = new MainThreadExecutor();
    }


    /**
     * Sends the same entry to both loggers, fragmentRef's first.
     */
    @Override
    public void logError(String tag, String msg) {
        ((Logger)fragmentRef).logError(tag, msg);
        ((Logger)listener).logError(tag, msg);
    }

    @Override
    public void logErrorWithThrowable(String tag, String msg, Throwable tr) {
        ((Logger)fragmentRef).logErrorWithThrowable(tag, msg, tr);
        ((Logger)listener).logErrorWithThrowable(tag, msg, tr);
    }

    @Override
    public void logDebug(String tag, String msg) {
        ((Logger)fragmentRef).logDebug(tag, msg);
        ((Logger)listener).logDebug(tag, msg);
    }

    /**
     * The dialog update runs only if the dialog is still reachable, added and attached to an
     * activity; the APK install starts either way.
     */
    public void onDownloadComplete(String filePath) {
        // 下载完成
        WeakReference<FragmentDialogUpgrade> dialogRef = (WeakReference<FragmentDialogUpgrade>) fragmentRef;
        FragmentDialogUpgrade fragmentDialogUpgrade = dialogRef.get();
        if (null != fragmentDialogUpgrade) {
            if (fragmentDialogUpgrade.isAdded()) {
                UpgradeRunnable runnable = new UpgradeRunnable(fragmentDialogUpgrade, filePath, 0);
                Activity activity = fragmentDialogUpgrade.getActivity();
                if (null != activity) {
                    activity.runOnUiThread(runnable);
                }
            }
        }
        AppUtil.installApk(ApplicationSource.instance, new File(filePath));
    }

    /**
     * After logging, a TaskRunnable with code 0 is posted to the weakly held dialog under the same
     * conditions as completion. The error toast then goes through listener's dialog, directly on
     * the main thread or through its activity otherwise.
     */
    public void onDownloadError(Throwable e) {
        AppUtil.logError("FragmentDialogUpgrade", "onError", e);
        WeakReference<FragmentDialogUpgrade> dialogRef = (WeakReference<FragmentDialogUpgrade>) fragmentRef;
        FragmentDialogUpgrade fragmentDialogUpgrade = dialogRef.get();
        if (null != fragmentDialogUpgrade) {
            if (fragmentDialogUpgrade.isAdded()) {
                TaskRunnable taskRunnable = new TaskRunnable(0, fragmentDialogUpgrade);
                Activity activity = fragmentDialogUpgrade.getActivity();
                if (null != activity) {
                    activity.runOnUiThread(taskRunnable);
                }
            }
        }
        FragmentDialogUpgrade upgrade = (FragmentDialogUpgrade)listener;
        String message = upgrade.getString(R.string.toast_download_error);
        Looper mainLooper = Looper.getMainLooper();
        Looper looper = Looper.myLooper();
        if (looper == mainLooper) {
            Toast.makeText(upgrade.getContext(), message, Toast.LENGTH_LONG).show();
        } else {
            Activity activity = upgrade.getActivity();
            if (null != activity) {
                // Here UpgradeRunnable gets the message with code 1, where completion passes a
                // file path with code 0.
                activity.runOnUiThread(new UpgradeRunnable(upgrade, message, 1));
            }
        }
    }

    /**
     * Each progress report becomes one UpgradeProgressTask on the UI thread; reports are dropped
     * while the dialog is gone or not added.
     */
    public void onDownloadProgress(long current, long total) {
        // 下载进度
        FragmentDialogUpgrade fragmentDialogUpgrade = ((WeakReference<FragmentDialogUpgrade>) fragmentRef).get();
        if (null != fragmentDialogUpgrade) {
            if (fragmentDialogUpgrade.isAdded()) {
                UpgradeProgressTask progressTask = new UpgradeProgressTask(fragmentDialogUpgrade, current, total);
                Activity activity = fragmentDialogUpgrade.getActivity();
                if (null != activity) {
                    activity.runOnUiThread(progressTask);
                }
            }
        }
    }

    /**
     * Joins the string in fragmentRef with manufacturer, brand, model and build type, each
     * preceded by a hyphen. A prefix abc thus yields abc followed by four hyphen-led values.
     */
    @Override
    public String onCallback() {
        StringBuilder builder = new StringBuilder();

        builder.append((String) fragmentRef);

        builder.append("-" + Build.MANUFACTURER + "-" + Build.BRAND + "-" + Build.MODEL + "-" + Build.TYPE);

        return builder.toString();
    }
}
