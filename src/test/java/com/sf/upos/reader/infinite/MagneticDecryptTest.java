/*
 * Runs CardTypeProcessorMagnetic's private decrypt steps through reflection on two swipes that are
 * each altered once. The first is AES data from AudioReader.getCardData with its last byte
 * flipped; the second is DUKPT data built by hand. Each run must end in an exception whose message
 * is "Failed to decrypt".
 */
package com.sf.upos.reader.infinite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.datecs.audioreader.AudioReader;
import com.datecs.audioreader.AudioReaderManager;
import com.datecs.audioreaderemv.util.HexUtil;
import com.sf.upos.reader.HALReaderCallback;
import com.sf.upos.reader.TransactionDataRequest;
import com.sf.utils.CryptoUtil;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Swiped data that was altered on its way from the reader is refused, not read.
 */
public class MagneticDecryptTest {

    private static final byte[] AES_KEY = HexUtil.hexStringToByteArray(com.sf.utils.StringUtils.TAG_MTT_AES, ' ');

    @After
    public void tearDown() {
        System.clearProperty("reader.connected");
        System.clearProperty("reader.card");
        System.clearProperty("reader.card.track2");
    }

    /** Runs one of the processor's decrypt steps; no card may reach the callback. */
    private static void assertRefused(String step, byte[] key, byte[] data) throws Exception {
        Method method = CardTypeProcessorMagnetic.class.getDeclaredMethod(step, HALReaderCallback.class, byte[].class,
                byte[].class, TransactionDataRequest.class);
        method.setAccessible(true);
        try {
            // The callback is null, so a step that did hand a card on would throw
            // NullPointerException, whose null message also fails the assertion below.
            method.invoke(new CardTypeProcessorMagnetic(), null, key, data, new TransactionDataRequest());
            // fail throws AssertionError, which is not an InvocationTargetException, so a step
            // that returns normally escapes the catch and fails the test.
            fail(step + " read tampered data");
        } catch (InvocationTargetException e) {
            assertEquals("Failed to decrypt", e.getCause().getMessage());
        }
    }

    @Test
    public void swipeWithAWrongCrcOrHashFailsToDecrypt() throws Exception {
        System.setProperty("reader.connected", "true");
        System.setProperty("reader.card", "swipe");
        System.setProperty("reader.card.track2", ";4111111111111111=30121010000000000000?");
        AudioReader reader = AudioReaderManager.getReader(null);
        reader.powerOn();
        byte[] cardData = reader.getCardData();
        byte[] data = Arrays.copyOfRange(cardData, 1, cardData.length);
        // Under CBC, a flipped bit in the last ciphertext byte garbles the whole last decrypted
        // block. That block always holds at least the CRC's low byte, since at most 15 padding
        // bytes follow the CRC.
        data[data.length - 1] ^= 0x01;
        assertRefused("processDataAES", AES_KEY, data);

        // The DUKPT layout: track lengths, the masked tracks, the encrypted tracks, the SHA-1 of
        // each track and the KSN.
        byte[] ipek = HexUtil.hexStringToByteArray("6AC292FAA1315B4D858AB3A3D7D5933A", ' ');
        byte[] ksn = HexUtil.hexStringToByteArray("FFFF9876543210E00001", ' ');
        byte[] track2 = "4111111111111111=301210100000000".getBytes(StandardCharsets.US_ASCII);
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CryptoUtil.calculateDataKey(ksn, ipek), "AES"), new IvParameterSpec(new byte[16]));
        // The track is 32 ASCII bytes, two whole AES blocks, as NoPadding requires. So the
        // encrypted tracks start at 5 + 32 = 37, and the array is 37 + 32 + 40 + 10 = 119 bytes,
        // with the masked tracks left as zeros.
        int encryptedAt = 5 + track2.length;
        byte[] dukpt = new byte[encryptedAt + 32 + 40 + 10];
        dukpt[3] = (byte) track2.length;
        System.arraycopy(aes.doFinal(track2), 0, dukpt, encryptedAt, 32);
        // The two 20-byte hashes sit at 37 + 32 = 69 and 89, and track 2's goes second. It is
        // taken from offset 1 over length - 1 bytes, leaving out the first character, so it cannot
        // match the encrypted track.
        System.arraycopy(CryptoUtil.calculateSHA1(track2, 1, track2.length - 1), 0, dukpt, encryptedAt + 52, 20);
        System.arraycopy(ksn, 0, dukpt, encryptedAt + 72, 10);
        assertRefused("processData", ipek, dukpt);
    }
}
