package app.channel;

/**
 * Marker for what a ConnectionHolder reports to: a SourceHandle whose target is the
 * UsbConnectionManager.
 */
public interface Connectable {
}
