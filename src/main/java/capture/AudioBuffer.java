package capture;

public final class AudioBuffer {
	public byte[] data;
	/**
	 * The number of valid bytes in data. data may be longer, since it is only reallocated when too
	 * small.
	 */
	public int    size;	// data bytes
	public long   timestamp;
}
