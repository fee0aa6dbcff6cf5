package app.logging;

import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts only non-empty names shaped like log-*.log.
 */
public final class LogFileFilter implements FilenameFilter {

    @Override // java.io.FilenameFilter
    public final boolean accept(File file, String str) {
        return !TextUtils.isEmpty(str) && str.startsWith("log-") && str.endsWith(".log");
    }
}
