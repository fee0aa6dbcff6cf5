package com.alvifen.source;

import java.io.File;

import app.common.AppUtil;

/** 删除日志线程类 */
public final class LogDeleteThread extends Thread {
    public final DebugClickListener listener;
    public final File logDir;

    public LogDeleteThread(DebugClickListener listener, File logDir) {
        this.listener = listener;
        this.logDir = logDir;
    }

    /**
     * Deletes the files in the log folder off the calling thread, then reports completion through
     * SettingsFragment.showToast.
     */
    @Override
    public final void run() {
        AppUtil.deleteFiles(this.logDir);
        SettingsActivity.SettingsFragment.showToast(this.listener.fragment, "log删除完成");
    }
}
