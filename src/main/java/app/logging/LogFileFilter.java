/*
 * Accepts only non-null, non-empty names that start with "log-" and end with ".log".
 */
package app.logging;

import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;

public final class LogFileFilter implements FilenameFilter {

    @Override // java.io.FilenameFilter
    public final boolean accept(File dir, String name) {
        return !TextUtils.isEmpty(name) && name.startsWith("log-") && name.endsWith(".log");
    }
}
