/*
 * The symmetric primitives the CapX code uses: CBC through javax.crypto with an all-zero IV and no
 * padding, SHA-1, and DUKPT key derivation. calculateDataKey walks the set counter bits of a KSN,
 * calling nonReversibleKey (built on desHalf and KEY_MASK) once per bit, then applies
 * DATA_VARIANT. Keys are 16-byte double-length keys that tripleKey widens for the DESede provider.
 */
package com.sf.utils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher helpers for card data: AES and triple-DES in CBC mode with a zero IV and no padding, and
 * the DUKPT data key of ANSI X9.24.
 */
public class CryptoUtil {

    /**
     * XORed into the current key to give the key for the left half in nonReversibleKey.
     */
    private static final byte[] KEY_MASK = {(byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, 0, 0, 0, 0,
            (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, 0, 0, 0, 0};
    /**
     * XORed into the final transaction key before that key is encrypted under itself.
     */
    private static final byte[] DATA_VARIANT = {0, 0, 0, 0, 0, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF, 0, 0};

    /**
     * Null when the data cannot be decrypted with this key, e.g. when it is not whole blocks.
     */
    public static byte[] decryptAESCBC(byte[] key, byte[] data) {
        try {
            // The AES key must be 16, 24 or 32 bytes and the data whole 16-byte blocks; otherwise
            // the provider throws a GeneralSecurityException, which becomes null.
            return cbc("AES", Cipher.DECRYPT_MODE, key, data, 16);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Triple-DES with a 16-byte (two-key) key; the data must be whole 8-byte blocks.
     */
    public static byte[] encryptTDESCBC(byte[] key, byte[] data) throws GeneralSecurityException {
        return cbc("DESede", Cipher.ENCRYPT_MODE, tripleKey(key), data, 8);
    }

    public static byte[] calculateSHA1(byte[] data, int offset, int length) {
        try {
            // Every Java platform must provide SHA-1, so the exception is not expected; it is
            // rethrown unchecked.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(data, offset, length);
            return digest.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The DUKPT data encryption key for a key serial number: the transaction key that the
     * counter in the KSN's low 21 bits reaches from the initial key, with the data variant applied
     * and then encrypted under itself.
     */
    public static byte[] calculateDataKey(byte[] ksn, byte[] ipek) {
        try {
            byte[] register = new byte[8];
            // The last 8 bytes are used, so for a 10-byte KSN register[5..7] are ksn[7..9], the
            // same bytes nextKsn counts in.
            System.arraycopy(ksn, ksn.length - 8, register, 0, 8);
            // The low 5 bits of register[5] and the next two bytes form the 21-bit counter; for
            // example 00 00 05 gives 5.
            int counter = ((register[5] & 0x1F) << 16) | ((register[6] & 0xFF) << 8) | (register[7] & 0xFF);
            // The counter bits are cleared so they can be put back one at a time, from the highest
            // down.
            register[5] &= (byte) 0xE0;
            register[6] = 0;
            register[7] = 0;
            byte[] key = ipek.clone();
            // 0x100000 is the top of 21 bits. A counter of 5 derives twice: first with register
            // low bits 4, then with 5.
            for (int bit = 0x100000; bit > 0; bit >>= 1) {
                if ((counter & bit) != 0) {
                    register[5] |= (byte) (bit >> 16);
                    register[6] |= (byte) (bit >> 8);
                    register[7] |= (byte) bit;
                    key = nonReversibleKey(key, register);
                }
            }
            byte[] variant = xor(key, DATA_VARIANT);
            byte[] dataKey = new byte[16];
            // ECB with 16 bytes of input encrypts two blocks, so the result is a full 16-byte key.
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tripleKey(variant), "DESede"));
            System.arraycopy(cipher.doFinal(variant), 0, dataKey, 0, 16);
            return dataKey;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The non-reversible key generation process of X9.24 for one counter bit. */
    private static byte[] nonReversibleKey(byte[] key, byte[] register) throws GeneralSecurityException {
        // The right half comes from the key itself, the left half from the key XORed with
        // KEY_MASK; the result is left then right.
        byte[] right = desHalf(key, register);
        byte[] left = desHalf(xor(key, KEY_MASK), register);
        byte[] result = new byte[16];
        System.arraycopy(left, 0, result, 0, 8);
        System.arraycopy(right, 0, result, 8, 8);
        return result;
    }

    private static byte[] desHalf(byte[] key, byte[] register) throws GeneralSecurityException {
        byte[] keyLeft = new byte[8];
        byte[] keyRight = new byte[8];
        System.arraycopy(key, 0, keyLeft, 0, 8);
        System.arraycopy(key, 8, keyRight, 0, 8);
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyLeft, "DES"));
        // The register is XORed with the key's right half, DES-encrypted under the left half, and
        // XORed with the right half again.
        return xor(des.doFinal(xor(register, keyRight)), keyRight);
    }

    private static byte[] cbc(String algorithm, int mode, byte[] key, byte[] data, int blockSize) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding");
        // The IV is blockSize zero bytes: 16 for AES, 8 for DESede.
        cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(new byte[blockSize]));
        return cipher.doFinal(data);
    }

    private static byte[] tripleKey(byte[] key) {
        byte[] result = new byte[24];
        // Gives K1 K2 K1 for DESede, taken from a 16-byte K1 K2.
        System.arraycopy(key, 0, result, 0, 16);
        System.arraycopy(key, 0, result, 16, 8);
        return result;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        // The result is as long as a, and b must be at least as long.
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }
}
