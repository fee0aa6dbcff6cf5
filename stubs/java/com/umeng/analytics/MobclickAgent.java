// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), which is not served by
// any public registry. It sends nothing: it only keeps what it is given in static fields, every
// event in order.
package com.umeng.analytics;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobclickAgent {

    public enum PageMode {
        AUTO
    }

    public static final class Event {
        public final Context context;
        public final String id;
        public final Map map;
        public final String label;

        Event(Context context, String id, Map map, String label) {
            this.context = context;
            this.id = id;
            this.map = map;
            this.label = label;
        }

        /** The id, then the label or the map when there is one. */
        @Override
        public String toString() {
            return label != null ? id + " " + label : map != null ? id + " " + map : id;
        }
    }

    public static PageMode pageMode;
    public static final List<Event> events = new CopyOnWriteArrayList<>();

    public static void setPageCollectionMode(PageMode mode) {
        pageMode = mode;
    }

    public static void onEvent(Context context, String eventId) {
        events.add(new Event(context, eventId, null, null));
    }

    public static void onEvent(Context context, String eventId, String label) {
        events.add(new Event(context, eventId, null, label));
    }

    public static void onEvent(Context context, String eventId, Map map) {
        events.add(new Event(context, eventId, map, null));
    }
}
