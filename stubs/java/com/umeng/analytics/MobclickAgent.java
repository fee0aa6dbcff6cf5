// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), which is not served by
// any public registry. It sends nothing: it only keeps what it is given in static fields.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {

    public enum PageMode {
        AUTO, MANUAL, LEGACY_AUTO, LEGACY_MANUAL
    }

    public static PageMode pageMode;
    public static Context lastContext;
    public static String lastEventId;
    public static Map lastEventMap;
    public static String lastEventLabel;
    public static int eventCount;

    public static void setPageCollectionMode(PageMode mode) {
        pageMode = mode;
    }

    public static void onEvent(Context context, String eventId) {
        record(context, eventId, null, null);
    }

    public static void onEvent(Context context, String eventId, String label) {
        record(context, eventId, null, label);
    }

    public static void onEvent(Context context, String eventId, Map map) {
        record(context, eventId, map, null);
    }

    private static synchronized void record(Context context, String eventId, Map map, String label) {
        lastContext = context;
        lastEventId = eventId;
        lastEventMap = map;
        lastEventLabel = label;
        eventCount++;
    }
}
