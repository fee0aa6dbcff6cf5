/*
 * Holds one object as both a Connectable and a ClickTarget. Listeners cast its target to
 * SourceActivity.
 */
package app.display;

import app.channel.Connectable;

public final class SourceHandle implements Connectable, ClickTarget {
    public final Object target;

    public SourceHandle(Object activity) {
        target = activity;
    }
}
