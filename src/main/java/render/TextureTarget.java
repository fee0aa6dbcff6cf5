package render;

/**
 * Adding or reordering constants changes ordinal() and the order of values().
 */
public enum TextureTarget {
	TEXTURE_2D,
	TEXTURE_EXT,
	TEXTURE_EXT_BW,
	TEXTURE_EXT_FILT;
}
