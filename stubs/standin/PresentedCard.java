/*
 * Stand-in support shared by the stand-in card readers (the audio-jack reader of
 * com.datecs.audioreader and the IDTech device of package idtech): whether a reader is plugged in
 * and the card presented to it, from Java system properties (the README lists them):
 *   reader.connected          "true" when a reader is plugged in
 *   reader.serial             its serial number
 *   reader.battery.level      battery level in percent, reader.battery.voltage in mV
 *   reader.card               the card presented: "swipe", "chip" or none
 *   reader.card.track1/track2 that card's tracks, with their sentinels
 * A chip card's EMV data is derived from its tracks: PAN, expiry and track 2 equivalent from track
 * 2, the cardholder name from track 1.
 */
package standin;

import com.datecs.audioreaderemv.backend.EMVProcessorHelper;
import com.datecs.audioreaderemv.tlv.BerTlv;
import com.datecs.audioreaderemv.util.HexUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

public final class PresentedCard {

    public static final String SWIPE = "swipe";
    public static final String CHIP = "chip";

    /**
     * The transaction counter lives only in this process and counts from 1 on each run, shared by
     * every call; a real chip keeps its counter on the card across uses.
     */
    private static int transactionCounter;

    private PresentedCard() {
    }

    public static boolean readerConnected() {
        return Boolean.getBoolean("reader.connected");
    }

    public static String serialNumber() {
        return System.getProperty("reader.serial", "AR-0012345");
    }

    public static int batteryLevel() {
        return Integer.getInteger("reader.battery.level", 100);
    }

    public static int batteryVoltage() {
        return Integer.getInteger("reader.battery.voltage", 4100);
    }

    /** "swipe", "chip" or "" when no card is presented. */
    public static String kind() {
        return System.getProperty("reader.card", "");
    }

    public static String track1() {
        return System.getProperty("reader.card.track1", "");
    }

    public static String track2() {
        return System.getProperty("reader.card.track2", "");
    }

    /**
     * The chip's data for a transaction of this amount: 5A PAN, 84 application, 50 its label, 9F26
     * the cryptogram (ARQC, 9F27 80) over PAN, amount, counter (9F36) and unpredictable number
     * (9F37), 82, 95, 9F10, 5F34, 9F34, 57 track 2 equivalent, 5F20 name, 5F24 expiry.
     */
    public static List<BerTlv> chipData(long cents) {
        String track2 = track2().replaceAll("[;?]", "");
        int separator = track2.indexOf('=');
        String pan = track2.substring(0, separator);
        String discretionary = track2.substring(separator + 1);
        byte[] unpredictable = new byte[4];
        // The unpredictable number is drawn here; in EMV it is the terminal that supplies 9F37 to
        // the card.
        new SecureRandom().nextBytes(unpredictable);
        String atc;
        synchronized (PresentedCard.class) {
            atc = String.format("%04X", ++transactionCounter & 0xFFFF);
        }
        String[] track1 = track1().split("\\^");
        String name = track1.length > 1 ? track1[1] : "";
        boolean mastercard = pan.startsWith("5");

        List<BerTlv> data = new ArrayList<>();
        data.add(EMVProcessorHelper.createTlv(0x5A, padF(pan)));
        data.add(EMVProcessorHelper.createTlv(0x84, mastercard ? "A0000000041010" : "A0000000031010"));
        data.add(EMVProcessorHelper.createTlv(0x50, ascii(mastercard ? "MASTERCARD" : "VISA CREDITO")));
        data.add(EMVProcessorHelper.createTlv(0x9F26, cryptogram(pan, cents, unpredictable, atc)));
        data.add(EMVProcessorHelper.createTlv(0x9F27, "80"));
        data.add(EMVProcessorHelper.createTlv(0x9F36, atc));
        data.add(EMVProcessorHelper.createTlv(0x82, "1800"));
        data.add(EMVProcessorHelper.createTlv(0x9F37, HexUtil.byteArrayToHexString(unpredictable)));
        data.add(EMVProcessorHelper.createTlv(0x95, "0000000000"));
        data.add(EMVProcessorHelper.createTlv(0x9F10, "06010A03A00000"));
        data.add(EMVProcessorHelper.createTlv(0x5F34, "01"));
        data.add(EMVProcessorHelper.createTlv(0x9F34, "1E0300"));
        data.add(EMVProcessorHelper.createTlv(0x57, padF(pan + "D" + discretionary)));
        data.add(EMVProcessorHelper.createTlv(0x5F20, ascii(name)));
        data.add(EMVProcessorHelper.createTlv(0x5F24, expiry(discretionary.substring(0, 4))));
        return data;
    }

    private static String padF(String digits) {
        return digits.length() % 2 == 0 ? digits : digits + "F";
    }

    private static String ascii(String text) {
        return HexUtil.byteArrayToHexString(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Expiry YYMM as YYMMDD on the month's last day. */
    private static String expiry(String yymm) {
        YearMonth month = YearMonth.of(2000 + Integer.parseInt(yymm.substring(0, 2)), Integer.parseInt(yymm.substring(2)));
        return yymm + String.format("%02d", month.lengthOfMonth());
    }

    /**
     * Unlike a real ARQC, which the card computes with a key derived from the issuer's, this
     * cryptogram is an unkeyed SHA-256 over PAN, amount, counter and unpredictable number, cut to
     * its first 8 bytes.
     */
    private static String cryptogram(String pan, long cents, byte[] unpredictable, String atc) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((pan + cents + atc).getBytes(StandardCharsets.US_ASCII));
            digest.update(unpredictable);
            return HexUtil.byteArrayToHexString(digest.digest(), 0, 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
