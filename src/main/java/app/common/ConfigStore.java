/*
 * Holds two untyped fields whose contents depend on the constructor used. Each method casts them
 * to one role: list access guarded by the list's own monitor, reading connection and upgrade
 * settings from SharedPreferences, reacting to a connectMode change on a SourceHandle's manager,
 * or pairing full-rectangle vertex data with a GL program. The lazily created shared instance
 * starts with both fields null. A method that reaches a field therefore needs it assigned to the
 * matching type first, or its cast or call fails.
 */
package app.common;

import android.content.SharedPreferences;

import com.alvifen.source.net.UpgradeInfo;

import app.display.SourceHandle;
import app.display.UsbConnectionManager;

import java.util.ArrayList;
import java.util.List;

import render.GlProgram;
import render.ShapeType;
import render.VertexData;

public final class ConfigStore {

    public static volatile ConfigStore instance;

    /**
     * Double-checked lazy creation; the volatile field keeps other threads from seeing a partly
     * built instance.
     */
    public static ConfigStore getInstance() {
        if (instance == null) {
            synchronized (ConfigStore.class) {
                if (instance == null) {
                    instance = new ConfigStore(0);
                }
            }
        }
        return instance;
    }

    /**
     * Mode 1 gives each field an empty ArrayList for the list methods; any other mode leaves both
     * null.
     */
    public ConfigStore(int mode) {
        this.prefs = null;
        this.victims = null;
        switch (mode) {
            case 1:
                this.prefs = new ArrayList<>();
                this.victims = new ArrayList<>();
                break;
            default:
                break;
        }
    }

    /**
     * Appends to the victims list and wakes every thread waiting on that list's monitor.
     */
    public final void offer(final Object upgradeInfo) {
        synchronized ((List) this.victims) {
            ((List<Object>) this.victims).add(upgradeInfo);
            ((List<Object>) this.victims).notifyAll();
        }
    }

    /**
     * Waits at most once on the prefs list while it is empty, then removes and returns its head.
     * It returns null if the list is still empty after waking (for example through wakeWaiters) or
     * after an interrupted wait.
     */
    public final Object take() {
        synchronized ((List) prefs) {
            if (((List<Object>) prefs).size() <= 0) {
                try {
                    ((List<Object>) prefs).wait();
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (((List<Object>) prefs).size() > 0) {
                return ((List<Object>) prefs).remove(0);
            }
        }
        return null;
    }

    /**
     * Non-blocking removal of the head of the victims list, or null when it is empty.
     */
    public final Object poll() {
        synchronized ((List<Object>) this.victims) {
            if (((List<Object>) this.victims).size() > 0) {
                return ((List<Object>) this.victims).remove(0);
            }
            return null;
        }
    }

    // 视构造方式存放偏好设置、队列或渲染对象
    public Object prefs;
    public Object victims;


    /**
     * Reads connectMode as a string and parses it; an absent key gives 0, and a non-numeric value
     * throws NumberFormatException.
     */
    public final int getConnectMode() {
        return Integer.parseInt(((SharedPreferences) this.prefs).getString("connectMode", "0"));
    }

    /**
     * Wakes every thread blocked in take, so each rechecks the list and returns null if nothing
     * arrived.
     */
    public final void wakeWaiters() {
        synchronized ((List) this.prefs) {
            ((List) this.prefs).notifyAll();
        }
    }

    /**
     * Acts only on a real change of connectMode: it closes the current connection, goes back to
     * state 0 unless the state is 2 or a network connection is in progress, then has the manager
     * take the new mode as init does (Wi-Fi P2P starts the P2P helper, USB stops it).
     */
    public final void onPreferenceChanged(final String key) {
        // In this role victims must hold a SourceHandle, and its target must be the
        // UsbConnectionManager whose mode may change.
        SourceHandle sourceHandle = (SourceHandle) this.victims;
        if (sourceHandle != null) {
            if ("connectMode".equals(key)) {
                // The new mode comes from the shared instance's preferences, not from this
                // object's fields.
                int mode = getInstance().getConnectMode();
                UsbConnectionManager manager = (UsbConnectionManager) sourceHandle.target;
                if (mode != manager.connectMode) {
                    AppUtil.logError("UManager", "changeConnectMode old mode=" + manager.connectMode + " new mode=" + mode);
                    manager.closeConnection(manager.connection);
                    if (manager.getState() != 2 && !manager.isConnectingNetwork()) {
                        manager.setState(0);
                    }
                    manager.init(manager.application);
                }
            }
        }
    }

    /**
     * Copies the stored upgrade fields into the given object; a missing verCode becomes "0" and
     * every other missing field becomes null.
     */
    public final void loadUpgradeInfo(final UpgradeInfo upgradeInfo) {
        SharedPreferences preferences = (SharedPreferences) this.prefs;
        final String verCode = preferences.getString("verCode", "0");
        final String verName = preferences.getString("verName", null);
        final String des = preferences.getString("des", null);
        final String base64Url = preferences.getString("base64Url", null);
        final String size = preferences.getString("size", null);
        final String md5 = preferences.getString("md5", null);
        upgradeInfo.verCode = verCode;
        upgradeInfo.base64Url = base64Url;
        upgradeInfo.des = des;
        upgradeInfo.verName = verName;
        upgradeInfo.size = size;
        upgradeInfo.md5 = md5;
    }

    /**
     * prefs gets full-rectangle vertex data and victims the program that will draw it.
     */
    public ConfigStore(final GlProgram glProgram) {
        this.prefs = new VertexData(ShapeType.FULL_RECTANGLE);
        this.victims = glProgram;
    }
}
