/*
 * Plain stand-in for the EMV kernel of the audio-jack card reader (the SDK is not served by any
 * registry). The inserted chip card is the one AudioReader describes: its EMV data is derived from
 * the reader.card.track2 system property (PAN, expiry, track 2 equivalent) and reader.card.track1
 * (cardholder name). The kernel keeps its parameters across connections, as the device does.
 */
package com.datecs.audioreaderemv.backend;

import com.datecs.audioreader.AudioReader;
import com.datecs.audioreader.AudioReaderException;
import com.datecs.audioreaderemv.tlv.BerTlv;
import com.datecs.audioreaderemv.util.HexUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EMVProcessor {

    private static final int RESULT_OK = 0;
    private static final int RESULT_NO_CARD = 2;
    private static final int RESULT_INVALID_DATA = 3;
    private static final int RESULT_NO_PARAMETERS = 4;
    private static final int STATE_EMPTY = 0;
    private static final int STATE_LOADED = 1;
    private static final int MAX_SIZE = 256;
    /** Card outcomes sent in tag CB and returned as the transaction result. */
    private static final int CARD_DECLINED = 0;
    private static final int CARD_APPROVED = 1;

    private static int state = STATE_EMPTY;
    private static int transactionCounter;

    private final AudioReader reader;

    public static class TransactionResponse {
        private final int result;
        private final String description;

        TransactionResponse(int result, String description) {
            this.result = result;
            this.description = description;
        }

        public int getTransactionResult() {
            return result;
        }

        public String getTransactonResultDescription() {
            return description;
        }
    }

    public static class ResetParametersResponse {
        public int result;
        public int state;
        public int maxSize;
    }

    public static class LoadParametersResponse {
        public int result;
        public int state;
        public int dataReceived;
    }

    public EMVProcessor(AudioReader reader) {
        this.reader = reader;
    }

    public ResetParametersResponse resetParameters() throws IOException {
        reader.getSerialNumber(); // the kernel only answers through a powered reader
        state = STATE_EMPTY;
        ResetParametersResponse response = new ResetParametersResponse();
        response.result = RESULT_OK;
        response.state = state;
        response.maxSize = MAX_SIZE;
        return response;
    }

    /**
     * Takes the parameters as BER-TLV, sent in chunks of at most chunkSize bytes.
     */
    public LoadParametersResponse loadParameters(byte[] configuration, int chunkSize) throws IOException {
        reader.getSerialNumber();
        LoadParametersResponse response = new LoadParametersResponse();
        try {
            BerTlv.createList(configuration);
            response.result = chunkSize > 0 ? RESULT_OK : RESULT_INVALID_DATA;
        } catch (IllegalArgumentException e) {
            response.result = RESULT_INVALID_DATA;
        }
        if (response.result == RESULT_OK) {
            state = STATE_LOADED;
            response.dataReceived = configuration.length;
        }
        response.state = state;
        return response;
    }

    /**
     * Runs the transaction on the inserted card: the PAN check, the online request with the card's
     * data and the terminal's, then the confirmation with the card's outcome, which follows the
     * host's answer (tag C7 "0000" and tag 8A "3030" approve).
     */
    public TransactionResponse initEMVProcessing(byte[] initData, EMVProcessorCallback callback) throws IOException {
        reader.getSerialNumber();
        if (state != STATE_LOADED) {
            throw new AudioReaderException(EMVProcessorHelper.getMessageResultDescription(RESULT_NO_PARAMETERS), RESULT_NO_PARAMETERS);
        }
        if (reader.waitForCard(0) != AudioReader.CARD_INSERTED) {
            throw new AudioReaderException(EMVProcessorHelper.getMessageResultDescription(RESULT_NO_CARD), RESULT_NO_CARD);
        }
        String track2 = System.getProperty("reader.card.track2", "").replaceAll("[;?]", "");
        int separator = track2.indexOf('=');
        String pan = track2.substring(0, separator);
        String discretionary = track2.substring(separator + 1);

        BerTlv panTlv = EMVProcessorHelper.createTlv(0x5A, padF(pan));
        byte[] panAnswer = callback.onPanCheckingRequest(BerTlv.listToByteArray(Collections.singletonList(panTlv)));
        BerTlv panResult = BerTlv.find(panAnswer, 0xCC);
        if (panResult == null || EMVProcessorHelper.decodeInt(panResult.getValue()) != 0) {
            return new TransactionResponse(CARD_DECLINED, "PAN rechazado por la aplicacion");
        }

        long cents = EMVProcessorHelper.decodeInt(BerTlv.find(initData, 0x81).getValue());
        byte[] unpredictable = new byte[4];
        new SecureRandom().nextBytes(unpredictable);
        String atc = String.format("%04X", ++transactionCounter & 0xFFFF);

        List<BerTlv> online = new ArrayList<>(BerTlv.createList(initData));
        online.add(EMVProcessorHelper.createTlv(0x9F02, String.format("%012d", cents)));
        online.add(EMVProcessorHelper.createTlv(0x5F2A, "0484"));
        online.add(panTlv);
        online.add(EMVProcessorHelper.createTlv(0x84, aid(pan)));
        online.add(EMVProcessorHelper.createTlv(0x9F26, cryptogram(pan, cents, unpredictable, atc)));
        online.add(EMVProcessorHelper.createTlv(0x9F27, "80"));
        online.add(EMVProcessorHelper.createTlv(0x9F36, atc));
        online.add(EMVProcessorHelper.createTlv(0x82, "1800"));
        online.add(EMVProcessorHelper.createTlv(0x9F37, HexUtil.byteArrayToHexString(unpredictable)));
        online.add(EMVProcessorHelper.createTlv(0x95, "0000000000"));
        online.add(EMVProcessorHelper.createTlv(0x9F10, "06010A03A00000"));
        online.add(EMVProcessorHelper.createTlv(0x5F34, "01"));
        online.add(EMVProcessorHelper.createTlv(0x9F34, "1E0300"));
        online.add(EMVProcessorHelper.createTlv(0x57, padF(pan + "D" + discretionary)));
        online.add(EMVProcessorHelper.createTlv(0x5F20, HexUtil.byteArrayToHexString(cardholderName().getBytes(StandardCharsets.ISO_8859_1))));
        online.add(EMVProcessorHelper.createTlv(0x5F24, expiry(discretionary.substring(0, 4))));
        byte[] answer = callback.onOnlineProcessingRequest(BerTlv.listToByteArray(online));

        BerTlv onlineResult = BerTlv.find(answer, 0xC7);
        BerTlv authorisation = BerTlv.find(answer, 0x8A);
        boolean approved = onlineResult != null && "0000".equals(onlineResult.getValueAsHexString())
                && authorisation != null && "3030".equals(authorisation.getValueAsHexString());
        int outcome = approved ? CARD_APPROVED : CARD_DECLINED;
        callback.onConfirmOrReverseOnlineRequest(BerTlv.listToByteArray(Collections.singletonList(
                EMVProcessorHelper.createTlv(0xCB, String.format("%02X", outcome)))));
        return new TransactionResponse(outcome, approved ? "Transaccion aprobada por la tarjeta" : "Transaccion declinada por la tarjeta");
    }

    private static String padF(String digits) {
        return digits.length() % 2 == 0 ? digits : digits + "F";
    }

    /** The application of the card's scheme, chosen by the PAN's first digit. */
    private static String aid(String pan) {
        switch (pan.charAt(0)) {
            case '5':
                return "A0000000041010";
            case '3':
                return "A00000002501";
            default:
                return "A0000000031010";
        }
    }

    /** Expiry YYMM as YYMMDD on the month's last day. */
    private static String expiry(String yymm) {
        YearMonth month = YearMonth.of(2000 + Integer.parseInt(yymm.substring(0, 2)), Integer.parseInt(yymm.substring(2)));
        return yymm + String.format("%02d", month.lengthOfMonth());
    }

    private static String cardholderName() {
        String[] track1 = System.getProperty("reader.card.track1", "").split("\\^");
        return track1.length > 1 ? track1[1] : "";
    }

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
