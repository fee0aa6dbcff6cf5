// Stand-in for the Umeng crash SDK's callback interface (com.umeng.umcrash.UMCrashCallback), which
// is not served by any public registry.
package com.umeng.umcrash;

public interface UMCrashCallback {
    // Extra text attached to a crash report.
    String onCallback();
}
