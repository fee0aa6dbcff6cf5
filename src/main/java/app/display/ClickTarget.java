package app.display;

/**
 * Marker for what P2pDeviceAdapter hands row clicks to; listeners cast it to SourceHandle.
 */
public interface ClickTarget {
}
