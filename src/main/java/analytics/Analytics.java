package analytics;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

/**
 * Event reporting, handed on to the Umeng SDK. ApplicationSource.initAnalytics sets instance,
 * context and initialized.
 */
public final class Analytics {

    public static volatile Analytics instance;
    public static Context context;
    public static boolean initialized;

    public static void logEvent(String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    public static void logEvent(String eventId, Map map) {
        MobclickAgent.onEvent(context, eventId, map);
    }

    public static void reportEventValue(String eventId, String value) {
        MobclickAgent.onEvent(context, eventId, value);
    }
}
