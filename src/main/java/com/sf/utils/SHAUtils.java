/*
 * Keeps each reader's key and current KSN in the private SharedPreferences file "capx_keys", keyed
 * by reader serial, and uses CryptoUtil for every cipher step. responseInit must store a key for a
 * serial before getTokens or getParams can find it; until then getTokens returns null and the
 * check value stays at its default. Each getTokens call advances and saves the stored KSN before
 * deriving, so no two calls share a data key.
 */
package com.sf.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.datecs.audioreaderemv.util.HexUtil;
import com.sf.upos.reader.infinite.InfiniteReaderImpl;
import com.sf.upos.reader.infinite.ProfileDatabaseInfinite;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Card data protection (CapX). A reader gets its DUKPT initial key from the host: initialize
 * builds the request (the reader's key serial number) and responseInit checks the host's answer
 * and keeps the key for that serial on the device. getTokens then encrypts track data with the
 * key's next DUKPT data key, for the EZ, EY and ES tokens that replace clear track data.
 */
public class SHAUtils {

    private static final String TAG = SHAUtils.class.getSimpleName();

    /**
     * On once a reader holds a key; the chip flow sends tokens only then.
     */
    public static boolean bCapx;

    private static final String PREFERENCES = "capx_keys";
    private static final String KSN_PREFIX = "53460144";
    private static final String SOFTWARE_VERSION = "CAPX SF 1.0";
    /** Track 2 and CVV are encrypted in 24 bytes, track 1 in 80. */
    private static final int TRACK2_BLOCK_DIGITS = 48;
    private static final int TRACK1_BLOCK_BYTES = 80;

    /**
     * Only getParams reads these fields; the other methods take their serial and context as
     * arguments.
     */
    private final String serial;
    private final Context context;
    private final int mode;
    /**
     * 0 until setIread is called; it becomes one digit of getParams field 3.
     */
    private int iread;

    public SHAUtils(String serial, Context context, int mode) {
        this.serial = serial;
        this.context = context;
        this.mode = mode;
    }

    public void setIread(int iread) {
        this.iread = iread;
    }

    /**
     * The key-initialization request: the key serial number the reader with this serial takes.
     */
    public String initialize(Context context, String serial) {
        // For serial "1234567" the text is 15 characters long, so five '0' are added on the left
        // to make 20.
        return LPad(KSN_PREFIX + serial, 20, '0');
    }

    /**
     * Checks the host's answer: data is the reader's 16-byte key, AES-CBC encrypted under the
     * transport key of StringUtils.TAG_MTT_DUKPT; crc is the CRC-32 of the clear key; ksn its 20
     * hex digit key serial number. Only a valid answer is kept, and it turns CapX on.
     */
    public boolean responseInit(Context context, String data, String crc, String ksn, String serial) {
        byte[] key = null;
        try {
            // Malformed hex throws a RuntimeException, which is caught and leaves key null, so the
            // answer is rejected below.
            key = CryptoUtil.decryptAESCBC(transportKey(), HexUtil.hexStringToByteArray(data, ' '));
        } catch (RuntimeException e) {
            Log.e(TAG, "Respuesta de llave invalida: " + e.getMessage());
        }
        // The CRC is compared case-insensitively with crc32's eight uppercase digits.
        if (key == null || key.length != 16 || !crc32(key).equalsIgnoreCase(crc) || ksn == null || !ksn.matches("[0-9A-Fa-f]{20}")) {
            Log.e(TAG, "La respuesta de inicializacion no es valida para el serial " + serial);
            return false;
        }
        // commit writes synchronously, so the key is stored before true is returned; the KSN is
        // stored in uppercase.
        preferences(context).edit()
                .putString("key_" + serial, HexUtil.byteArrayToHexString(key))
                .putString("ksn_" + serial, ksn.toUpperCase())
                .commit();
        bCapx = true;
        return true;
    }

    /**
     * Encrypts track 2 with the CVV (EZ) and track 1 (EY) under the next data key of the reader's
     * key. The third argument is the reader's hardware name, followed by track 1 when there is
     * one. Null when the reader has no key.
     */
    public Map<String, String> getTokens(Context context, String serial, String readerAndTrack1, String track2, String cvv) {
        SharedPreferences preferences = preferences(context);
        String key = preferences.getString("key_" + serial, null);
        if (key == null) {
            return null;
        }
        // The counter is advanced and saved before use. The first token uses the host KSN's
        // counter plus one, and a later encryption failure still uses up that counter.
        String ksn = nextKsn(preferences.getString("ksn_" + serial, ""));
        preferences.edit().putString("ksn_" + serial, ksn).commit();
        byte[] dataKey = CryptoUtil.calculateDataKey(HexUtil.hexStringToByteArray(ksn, ' '), HexUtil.hexStringToByteArray(key, ' '));

        // For "4111111111111111=2512101" with CVV "123", the '=' is replaced, any trailing F is
        // dropped, and digits plus CVV (27) are padded with 21 'F' to 48.
        String digits = track2.replace(StringUtils.EQUAL_SEPARATOR, StringUtils.D_SEPARATOR).replaceAll("F+$", "");
        String track1 = readerAndTrack1.startsWith(InfiniteReaderImpl.HARDWARE_NAME)
                ? readerAndTrack1.substring(InfiniteReaderImpl.HARDWARE_NAME.length()) : readerAndTrack1;
        ProfileDatabaseInfinite profile = new ProfileDatabaseInfinite(context);

        Map<String, String> tokens = new HashMap<>();
        try {
            // 48 hex digits make 24 bytes, three 8-byte blocks. Digits plus CVV must fit in 48,
            // because RPad never shortens text.
            byte[] clear = HexUtil.hexStringToByteArray(RPad(digits + cvv, TRACK2_BLOCK_DIGITS, 'F'), ' ');
            tokens.put("EZ", HexUtil.byteArrayToHexString(CryptoUtil.encryptTDESCBC(dataKey, clear)));
            tokens.put("CRCEZ", crc32(clear));
            // EY and CRCEY stay empty when there is no track 1.
            tokens.put("EY", "");
            tokens.put("CRCEY", "");
            if (!track1.isEmpty()) {
                // Track 1 goes into 80 zeroed bytes, ten DES blocks; longer text is cut at 80.
                byte[] clear1 = new byte[TRACK1_BLOCK_BYTES];
                byte[] bytes = track1.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(bytes, 0, clear1, 0, Math.min(bytes.length, TRACK1_BLOCK_BYTES));
                tokens.put("EY", HexUtil.byteArrayToHexString(CryptoUtil.encryptTDESCBC(dataKey, clear1)));
                tokens.put("CRCEY", crc32(clear1));
            }
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "No fue posible cifrar las pistas: " + e.getMessage());
            return null;
        }
        tokens.put("KSN", ksn);
        // LT is the two-digit length without the CVV, "24" in the example above; LT1 is track 1's
        // length before the cut to 80.
        tokens.put("LT", String.format("%02d", digits.length()));
        tokens.put("LT1", String.valueOf(track1.length()));
        // These counts come from the Infinite reader's database, whatever reader asked for the
        // tokens.
        tokens.put("NSWP", String.valueOf(profile.getNumICC()));
        tokens.put("NBADS", String.valueOf(profile.getErrReads()));
        return tokens;
    }

    /**
     * The ES token's fields: 2 is the software version (20 characters), 3 the reader mode, the
     * read mode and the check value of the reader's key (19 characters).
     */
    public String getParams(int param) {
        // Gives "CAPX SF 1.0" plus nine spaces; any other param gives field 3.
        if (param == 2) {
            return RPad(SOFTWARE_VERSION, 20, ' ');
        }
        String key = preferences(context).getString("key_" + serial, null);
        String checkValue = "000000";
        if (key != null) {
            try {
                // The check value is the first 3 bytes (6 hex digits) of 8 zero bytes encrypted
                // under the key. It stays "000000" when there is no key or encryption fails.
                checkValue = HexUtil.byteArrayToHexString(CryptoUtil.encryptTDESCBC(HexUtil.hexStringToByteArray(key, ' '), new byte[8]), 0, 3);
            } catch (GeneralSecurityException e) {
                Log.e(TAG, "No fue posible calcular el valor de verificacion: " + e.getMessage());
            }
        }
        // Mode 2 and iread 1 give "021" plus six digits, nine characters, padded with ten spaces
        // to 19.
        return RPad(String.format("%02d%d", mode, iread) + checkValue, 19, ' ');
    }

    public String LPad(String text, int length, char pad) {
        return com.datecs.audioreaderemv.util.StringUtils.padLeft(text, length, pad);
    }

    public String RPad(String text, int length, char pad) {
        // Never shortens text that is already long enough.
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < length) {
            sb.append(pad);
        }
        return sb.toString();
    }

    /** The key serial number with its 21-bit transaction counter one higher. */
    private static String nextKsn(String ksn) {
        byte[] bytes = HexUtil.hexStringToByteArray(ksn, ' ');
        // Increments the low 21 bits of bytes 7–9. From 1F FF FF the counter wraps to 00 00 00,
        // and the top three bits of byte 7 are kept.
        int counter = (((bytes[7] & 0x1F) << 16) | ((bytes[8] & 0xFF) << 8) | (bytes[9] & 0xFF)) + 1;
        bytes[7] = (byte) ((bytes[7] & 0xE0) | ((counter >> 16) & 0x1F));
        bytes[8] = (byte) (counter >> 8);
        bytes[9] = (byte) counter;
        return HexUtil.byteArrayToHexString(bytes);
    }

    /** The key that wraps a reader's key on its way from the host: the DUKPT data key of TAG_MTT_DUKPT. */
    private static byte[] transportKey() {
        // TAG_MTT_DUKPT must hold at least 26 bytes: a 16-byte key followed by a 10-byte KSN.
        byte[] material = HexUtil.hexStringToByteArray(StringUtils.TAG_MTT_DUKPT, ' ');
        byte[] key = new byte[16];
        byte[] ksn = new byte[10];
        System.arraycopy(material, 0, key, 0, 16);
        System.arraycopy(material, 16, ksn, 0, 10);
        return CryptoUtil.calculateDataKey(ksn, key);
    }

    private static String crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // Always eight uppercase hex digits, with leading zeros kept.
        return String.format("%08X", crc.getValue());
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
