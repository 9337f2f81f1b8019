/*
 * Plain stand-in for the EMV kernel of the audio-jack card reader (the SDK is not served by any
 * registry). The inserted chip card is the one standin.PresentedCard describes. The kernel keeps
 * its parameters across connections, as the device does.
 */
package com.datecs.audioreaderemv.backend;

import com.datecs.audioreader.AudioReader;
import com.datecs.audioreader.AudioReaderException;
import com.datecs.audioreaderemv.tlv.BerTlv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.PresentedCard;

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
        long cents = EMVProcessorHelper.decodeInt(BerTlv.find(initData, 0x81).getValue());
        List<BerTlv> card = PresentedCard.chipData(cents);

        byte[] panAnswer = callback.onPanCheckingRequest(BerTlv.listToByteArray(card.subList(0, 1)));
        BerTlv panResult = BerTlv.find(panAnswer, 0xCC);
        if (panResult == null || EMVProcessorHelper.decodeInt(panResult.getValue()) != 0) {
            return new TransactionResponse(CARD_DECLINED, "PAN rechazado por la aplicacion");
        }

        List<BerTlv> online = new ArrayList<>(BerTlv.createList(initData));
        online.add(EMVProcessorHelper.createTlv(0x9F02, String.format("%012d", cents)));
        online.add(EMVProcessorHelper.createTlv(0x5F2A, "0484"));
        online.addAll(card);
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
}
