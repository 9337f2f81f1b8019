/*
 * Stand-in for the card reader SDK's string utilities (the SDK is not served by any registry):
 * plain working code with only the members the project calls.
 */
package com.datecs.audioreaderemv.util;

import java.nio.charset.StandardCharsets;

public class StringUtils {

    /**
     * Pads on the left up to the given length; longer text is returned unchanged.
     */
    public static String padLeft(String text, int length, char pad) {
        StringBuilder sb = new StringBuilder();
        for (int i = text.length(); i < length; i++) {
            sb.append(pad);
        }
        return sb.append(text).toString();
    }

    /**
     * Turns hex text into the characters its bytes stand for, one byte per character.
     */
    public static String convertHexToString(String hex) {
        return new String(HexUtil.hexStringToByteArray(hex, ' '), StandardCharsets.ISO_8859_1);
    }
}
