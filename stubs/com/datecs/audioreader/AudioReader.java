/*
 * Plain stand-in for the audio-jack card reader device and its SDK, which no registry serves. The
 * reader's presence, serial, battery and card are those of standin.PresentedCard, from Java system
 * properties. A swipe comes back AES-CBC encrypted with the device's data key, the way the app
 * decrypts it; a chip card runs its EMV steps in com.datecs.audioreaderemv.backend.EMVProcessor.
 */
package com.datecs.audioreader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.PresentedCard;

public class AudioReader {

    public static final int CARD_NONE = 0;
    public static final int CARD_SWIPED = 1;
    public static final int CARD_INSERTED = 2;

    /** The AES-256 data key loaded into the device: 32 bytes of '1'. */
    private static final byte[] DATA_KEY = "11111111111111111111111111111111".getBytes(StandardCharsets.US_ASCII);
    private static final int RESULT_OK = 0;
    private static final int RESULT_NO_CARD = 2;
    private static final byte[] ATR = {0x3B, 0x68, 0x00, 0x00, 0x00, 0x73, (byte) 0xC8, 0x40, 0x13, 0x00, (byte) 0x90, 0x00};

    private boolean powered;

    public static class Identification {
        public String name;
        public String version;
    }

    public static class Battery {
        public int voltage;
        public int level;
    }

    public static class CardStatusResponse {
        public int result;
        boolean available;
        boolean cardPowered;

        public boolean isCardAvailable() {
            return available;
        }

        public boolean isCardPowered() {
            return cardPowered;
        }

        public boolean isUnknownProtocol() {
            return false;
        }

        public int getProtocol() {
            return 0;
        }
    }

    public static class CardResetResponse extends CardStatusResponse {
        public byte[] atr;
    }

    AudioReader() {
    }

    public void powerOn() throws IOException {
        checkConnected();
        powered = true;
    }

    public void powerOff() throws IOException {
        checkConnected();
        powered = false;
    }

    public void close() {
        powered = false;
    }

    public void cancel() throws IOException {
        checkPowered();
    }

    public String getSerialNumber() throws IOException {
        checkPowered();
        return PresentedCard.serialNumber();
    }

    public Identification getIdent() throws IOException {
        checkPowered();
        Identification ident = new Identification();
        ident.name = "Audio reader stand-in";
        ident.version = "1.0";
        return ident;
    }

    public Battery getBattery() throws IOException {
        checkPowered();
        Battery battery = new Battery();
        battery.level = PresentedCard.batteryLevel();
        battery.voltage = PresentedCard.batteryVoltage();
        return battery;
    }

    public void setMagneticCardMode(int mode, int track1, int track2, int track3) throws IOException {
        checkPowered();
    }

    public void setMagneticCardMaskMode(boolean mask, int first, int last) throws IOException {
        checkPowered();
    }

    /**
     * Which card the reader sees: CARD_SWIPED, CARD_INSERTED or, when none is presented,
     * CARD_NONE without waiting out the timeout.
     */
    public int waitForCard(int timeout) throws IOException {
        checkPowered();
        String card = PresentedCard.kind();
        return PresentedCard.SWIPE.equals(card) ? CARD_SWIPED : PresentedCard.CHIP.equals(card) ? CARD_INSERTED : CARD_NONE;
    }

    /**
     * The swiped tracks as the device sends them: a status byte, then AES-CBC ciphertext of four
     * random bytes, the 16-byte serial, 0xF1 track 1, 0xF2 track 2, a zero byte and the CRC-CCITT
     * of everything before it, zero-padded to whole blocks.
     */
    public byte[] getCardData() throws IOException {
        if (waitForCard(0) != CARD_SWIPED) {
            throw new AudioReaderException("No card was swiped", RESULT_NO_CARD);
        }
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        byte[] random = new byte[4];
        new SecureRandom().nextBytes(random);
        plain.write(random, 0, random.length);
        byte[] serial = String.format("%-16.16s", getSerialNumber()).getBytes(StandardCharsets.US_ASCII);
        plain.write(serial, 0, serial.length);
        writeTrack(plain, 0xF1, PresentedCard.track1());
        writeTrack(plain, 0xF2, PresentedCard.track2());
        plain.write(0);
        byte[] data = plain.toByteArray();
        int crc = crcccit(data, 0, data.length);
        plain.write(crc >> 8);
        plain.write(crc);
        while (plain.size() % 16 != 0) {
            plain.write(0);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DATA_KEY, "AES"), new IvParameterSpec(new byte[16]));
            byte[] encrypted = cipher.doFinal(plain.toByteArray());
            byte[] result = new byte[encrypted.length + 1];
            System.arraycopy(encrypted, 0, result, 1, encrypted.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public CardStatusResponse performCardPowerOff() throws IOException {
        checkPowered();
        CardStatusResponse response = new CardStatusResponse();
        response.result = RESULT_OK;
        response.available = waitForCard(0) == CARD_INSERTED;
        return response;
    }

    public CardResetResponse waitForCardAndEMVReset(int timeout) throws IOException {
        CardResetResponse response = new CardResetResponse();
        if (waitForCard(timeout) == CARD_INSERTED) {
            response.result = RESULT_OK;
            response.available = true;
            response.cardPowered = true;
            response.atr = ATR.clone();
        } else {
            response.result = RESULT_NO_CARD;
        }
        return response;
    }

    /**
     * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF) as an unsigned value.
     */
    public static int crcccit(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static void writeTrack(ByteArrayOutputStream out, int marker, String track) {
        if (!track.isEmpty()) {
            out.write(marker);
            byte[] bytes = track.getBytes(StandardCharsets.US_ASCII);
            out.write(bytes, 0, bytes.length);
        }
    }

    private static void checkConnected() throws IOException {
        if (!PresentedCard.readerConnected()) {
            throw new IOException("No reader answers on the audio jack");
        }
    }

    private void checkPowered() throws IOException {
        checkConnected();
        if (!powered) {
            throw new IOException("The reader is powered off or not connected");
        }
    }
}
