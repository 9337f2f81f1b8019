/*
 * Stand-in for the card reader SDK's BER-TLV tag (the SDK is not served by any registry): plain
 * working code with only the members the project calls.
 */
package com.datecs.audioreaderemv.tlv;

import com.datecs.audioreaderemv.util.HexUtil;

/**
 * A BER-TLV tag of one to three bytes, e.g. 0x9F26, whose int value is 40742.
 */
public class Tag {

    private final byte[] bytes;

    public Tag(int value) {
        int size = value > 0xFFFF ? 3 : value > 0xFF ? 2 : 1;
        bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (value >> (8 * (size - 1 - i)));
        }
    }

    Tag(byte[] bytes) {
        this.bytes = bytes;
    }

    byte[] getBytes() {
        return bytes;
    }

    /**
     * Bit 6 of the first byte marks a tag whose value is itself a list of TLVs.
     */
    public boolean isConstructed() {
        return (bytes[0] & 0x20) != 0;
    }

    public int toIntValue() {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public String toHexValue() {
        return HexUtil.byteArrayToHexString(bytes);
    }

    public String toString() {
        return toHexValue();
    }
}
