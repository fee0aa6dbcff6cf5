package com.alvifen.source;

import java.io.File;

import app.common.AppUtil;

/** 删除日志线程类 */
public final class LogDeleteThread extends Thread {
    public final DebugClickListener listener;
    public final File logFile;

    public LogDeleteThread(DebugClickListener debugClickListener, File file) {
        this.listener = debugClickListener;
        this.logFile = file;
    }

    /**
     * Deletes the log file off the calling thread, then reports completion through
     * SettingsFragment.showToast.
     */
    @Override
    public final void run() {
        AppUtil.deleteFiles(this.logFile);
        SettingsActivity.SettingsFragment.showToast(this.listener.fragment, "log删除完成");
    }
}
