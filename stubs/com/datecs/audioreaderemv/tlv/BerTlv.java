/*
 * Stand-in for the card reader SDK's BER-TLV codec (the SDK is not served by any registry): plain
 * working code with only the members the project calls.
 */
package com.datecs.audioreaderemv.tlv;

import com.datecs.audioreaderemv.util.HexUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One tag-length-value item, with the BER rules of EMV: multi-byte tags when the low five bits of
 * the first byte are all set, and long-form lengths (0x81, 0x82) from 128 bytes on.
 */
public class BerTlv {

    private final Tag tag;
    private final byte[] value;

    public BerTlv(Tag tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public Tag getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    public String getValueAsHexString() {
        return HexUtil.byteArrayToHexString(value);
    }

    public byte[] getLengthBytes() {
        int length = value.length;
        if (length < 0x80) {
            return new byte[]{(byte) length};
        }
        if (length <= 0xFF) {
            return new byte[]{(byte) 0x81, (byte) length};
        }
        return new byte[]{(byte) 0x82, (byte) (length >> 8), (byte) length};
    }

    /**
     * Parses a sequence of TLVs. Malformed data throws IllegalArgumentException.
     */
    public static List<BerTlv> createList(byte[] data) {
        List<BerTlv> list = new ArrayList<>();
        int offset = 0;
        while (offset < data.length) {
            int tagStart = offset;
            if ((data[offset++] & 0x1F) == 0x1F) {
                while (offset < data.length && (data[offset] & 0x80) != 0) {
                    offset++;
                }
                offset++;
            }
            if (offset >= data.length) {
                throw new IllegalArgumentException("Truncated TLV at " + tagStart);
            }
            byte[] tagBytes = new byte[offset - tagStart];
            System.arraycopy(data, tagStart, tagBytes, 0, tagBytes.length);

            int length = data[offset++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int i = 0; i < count; i++) {
                    if (offset >= data.length) {
                        throw new IllegalArgumentException("Truncated TLV length at " + tagStart);
                    }
                    length = (length << 8) | (data[offset++] & 0xFF);
                }
            } else if (length == 0x80) {
                throw new IllegalArgumentException("Indefinite TLV length at " + tagStart);
            }
            if (offset + length > data.length) {
                throw new IllegalArgumentException("TLV value past the end at " + tagStart);
            }
            byte[] value = new byte[length];
            System.arraycopy(data, offset, value, 0, length);
            offset += length;
            list.add(new BerTlv(new Tag(tagBytes), value));
        }
        return list;
    }

    /**
     * The first TLV with this tag, searching constructed values too; null when there is none.
     */
    public static BerTlv find(byte[] data, int tag) {
        for (BerTlv tlv : createList(data)) {
            if (tlv.getTag().toIntValue() == tag) {
                return tlv;
            }
            if (tlv.getTag().isConstructed()) {
                BerTlv inner = find(tlv.getValue(), tag);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    public static byte[] listToByteArray(List<BerTlv> list) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (BerTlv tlv : list) {
            out.write(tlv.getTag().getBytes(), 0, tlv.getTag().getBytes().length);
            out.write(tlv.getLengthBytes(), 0, tlv.getLengthBytes().length);
            out.write(tlv.getValue(), 0, tlv.getValue().length);
        }
        return out.toByteArray();
    }

    public String toString() {
        return tag + "=" + getValueAsHexString();
    }
}
