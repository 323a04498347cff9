package cydarex.jrun.util;

/**
 * Writes integers as plain ASCII decimal digits (with a leading '-' when negative), straight into
 * a byte buffer so that output streams can print numbers without making Strings.
 */
public class SimpleNumberFormat {

    public String format(int value) {
        byte[] buf = new byte[20];
        // With hibyte 0 each byte becomes the char of the same value, which suits the ASCII
        // digits.
        return new String(buf, 0, 0, formatTo(value, buf, 0));
    }

    /**
     * Writes the digits of value into buf at offset and returns the number of bytes written,
     * at most 20.
     */
    public int formatTo(long value, byte[] buf, int offset) {
        // work on the negative value, which also holds Long.MIN_VALUE
        long v = value < 0 ? value : -value;
        int digits = 1;
        for (long t = v / 10; t != 0; t /= 10) {
            digits++;
        }
        // Long.MIN_VALUE needs 19 digits plus '-', hence the 20-byte limit.
        int length = value < 0 ? digits + 1 : digits;
        int pos = offset + length;
        do {
            // v % 10 is 0 or negative here: -123 % 10 is -3, giving '3'.
            buf[--pos] = (byte) ('0' - (v % 10));
            v /= 10;
        } while (v != 0);
        if (value < 0) {
            buf[offset] = '-';
        }
        return length;
    }
}
