/*
 * Formats byte arrays as upper-case hex, two characters per byte.
 */
package app.common;

public abstract class HexUtil {

    public static String toHex(byte[] buffer) {
        // An empty array yields "error-param" instead of an empty string.
        if (buffer.length <= 0) {
            return "error-param";
        }
        int length = buffer.length;
        StringBuilder sb = new StringBuilder(2 * length);
        for (int i = 0; i < length; i++) {
            // Masking after the shift drops sign extension: byte 0xA5 shifts to -6, and -6 & 0xf
            // is 10, giving "A5".
            sb.append(HEX_CHARS[(buffer[i] >> 4) & 0xf]).append(HEX_CHARS[buffer[i] & 0xf]);
        }
        return sb.toString();
    }

    public static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
}
