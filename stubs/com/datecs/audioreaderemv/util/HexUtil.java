/*
 * Stand-in for the card reader SDK's hex utilities (the SDK is not served by any registry): plain
 * working code with only the members the project calls.
 */
package com.datecs.audioreaderemv.util;

/**
 * Conversions between bytes and hexadecimal text.
 */
public class HexUtil {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Reads pairs of hex digits. The separator may stand between the pairs or be left out, so
     * "e0 2b" and "e02b" give the same two bytes.
     */
    public static byte[] hexStringToByteArray(String text, char separator) {
        String hex = text.replace(String.valueOf(separator), "");
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + text);
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex digit in: " + text);
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    public static String byteArrayToHexString(byte[] data) {
        return byteArrayToHexString(data, 0, data.length);
    }

    /**
     * Upper-case digits, two per byte, with no separator.
     */
    public static String byteArrayToHexString(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            sb.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
        }
        return sb.toString();
    }
}
