/*
 * Runs one EMV chip-card payment on an audio card reader and returns its outcome as a
 * TransactionDataResult. process first reloads the reader's EMV parameters and waits for a powered
 * card. It then seeds an EMVProcessor with initial tags and hands it an inner callback. During
 * processing, the callback turns the card's online request into TransactionData, sends it through
 * the switch connector as a check-in or purchase, asks the reader callback about the transaction
 * on a -2 code, and answers with C7, optional 91 and 8A tags. Afterwards an OK result powers the
 * card off, while any other code cancels the reader.
 */
package com.sf.upos.reader.infinite;

import android.content.Context;
import android.util.Log;

import com.datecs.audioreader.AudioReader;
import com.datecs.audioreader.AudioReaderException;
import com.datecs.audioreaderemv.backend.EMVProcessor;
import com.datecs.audioreaderemv.backend.EMVProcessorCallback;
import com.datecs.audioreaderemv.backend.EMVProcessorHelper;
import com.datecs.audioreaderemv.tlv.BerTlv;
import com.datecs.audioreaderemv.util.HexUtil;
import com.sf.connectors.ISwitchConnector;
import com.sf.upos.reader.HALReaderCallback;
import com.sf.upos.reader.TransactionData;
import com.sf.upos.reader.TransactionDataRequest;
import com.sf.upos.reader.TransactionDataResult;
import com.sf.utils.SHAUtils;
import com.sf.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import ralmelin.mobile.messaging.AuthDetail;
import ralmelin.mobile.messaging.AuthDetailList;
import ralmelin.mobile.messaging.MobileResponse;
import ralmelin.mobile.messaging.PrintingInfo;

/**
 * Processor for ICC cards
 *
 */
class CardTypeProcessorICC extends CardTypeProcessor
{
    /**
     * Log tag for every message in this class and its inner callback; most debug lines are written
     * only when buildConfigDebug is set.
     */
    private static final String TAG = CardTypeProcessorICC.class.getSimpleName();

    // Online processing results
    private static final String EMV_OL_SUCCESS_TC = "0000";
    /**
     * These are sent as tag C7 in buildResultForEMVProcessor.
     */
    private static final String EMV_OL_SUCCESS_AAC = "0001";
    /**
     * Chosen for response code -2, after the broken-transaction lookup has not produced an OK
     * response.
     */
    private static final String EMV_OL_FAILED = "0002";
    /**
     * Chosen for any response code other than OK, -1 or -2, including the -3 code that
     * onConfirmOrReverseOnlineRequest can set.
     */
    private static final String EMV_OL_INVALID = "0003";
    /**
     * Timeout argument handed to reader.waitForCardAndEMVReset; a card that is not reset,
     * available and powered leads to a RuntimeException from the local method.
     */
    private static final int DEFAULT_WAIT = 5000;

    // Values sent in tag 8A depending on the online result
    private static final String VALUE_TAG8C_OK = "3030";
    /**
     * Sent in tag 8A for every response code other than RESP_CODE_OK, including host declines.
     */
    private static final String VALUE_TAG8C_NOT_OK = "0000";

    /**
     * Only processIfIsChapterX reads ctx and serial, when SHAUtils.bCapx is set, so setCtx and
     * setSerial must be called before process in that case.
     */
    private Context ctx;
    private String serial;

    /**
     * Stored by process before initEMVProcessing starts, because the inner callback's online step
     * calls doCheckin or doPurchase on this field.
     */
    private ISwitchConnector switchConnector;


    /**
     * Kept so the online step can call onBrokenTransaction when the host answers with -2; it is
     * replaced on each process call.
     */
    private HALReaderCallback m_readerCallback;

    /**
     * Hex text of every tag in the card's online request, built by buildTlv and then copied into
     * the TransactionData by buildTransactionData.
     */
    private String responseTlv;
    /**
     * Hex value of tag 57 from the online request, kept outside TransactionData so the token
     * lookup in processIfIsChapterX reads it even though that method blanks TrackII.
     */
    private String tk2;


    public void setCtx(Context ctx) {
        this.ctx = ctx;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    @Override
    public TransactionDataResult process(ISwitchConnector switchConnector, AudioReader reader, TransactionDataRequest request, HALReaderCallback readerCallback) {
        if (buildConfigDebug)
            Log.d(TAG, "== process() ==");
        // Dialog updates through InfiniteReaderImpl.getCurrent() mark each stage: processing chip,
        // starting transaction, last details.
        InfiniteReaderImpl.getCurrent().updateDialog(StringUtils.MSG_PROCESSING_CHIP);
        // save callback for later usage in onBrokenTransaction()
        m_readerCallback = readerCallback;
        // Both outer fields must be set before initEMVProcessing, since the callback passed to it
        // reads them.
        this.switchConnector = switchConnector;

        try {

            // Parameters are reset and reloaded on every transaction; loadConfiguration only logs
            // its own failures, so a bad load does not stop the flow here.
            loadConfiguration(reader);
            // Throws a RuntimeException, which is not caught below, when no valid powered card is
            // found.
            waitForCardAndEMVReset(reader);

            // The callback builds its own TransactionData from the request and owns the
            // TransactionDataResult returned at the end, one pair per process call.
            EMVProcessorCallbackInfinite callbackInfinite = new EMVProcessorCallbackInfinite(request);

            // Initial tags are read from the callback's copy of the request data, so terminal ID,
            // transaction ID and amount come from the request.
            List<BerTlv> initData = getInitData(callbackInfinite.getCurrentTxData());

            EMVProcessor emvProcessor = new EMVProcessor(reader);

            InfiniteReaderImpl.getCurrent().updateDialog(StringUtils.MSG_STARTING_TRANSACTION);
            // Initialize EMV processing
            EMVProcessor.TransactionResponse transactionResponse = emvProcessor.initEMVProcessing(BerTlv.listToByteArray(initData), callbackInfinite);
            // callbackInfinite.getResult() is read only after initEMVProcessing returns, so it
            // holds whatever the callback methods wrote, including a -3 set by the
            // confirm-or-reverse step.
            InfiniteReaderImpl.getCurrent().updateDialog(StringUtils.MSG_LAST_DETAILS);
            return processTransactionResponse(reader, transactionResponse, callbackInfinite.getResult());
        } catch (IOException e) {
            // Only IOException is handled here; RuntimeExceptions from the card wait, the
            // power-off or the callback pass straight out of process.
            Log.e(TAG, "" + e.getMessage());
            // The configuration is reloaded before the exception is thrown, so a retry starts with
            // freshly loaded reader parameters.
            loadConfiguration(reader);
            throw new RuntimeException("Error al momento de Procesamiento EMV, se carg\u00f3 la configuraci\u00f3n nuevamente. Reintente");
        }

    }

    /**
     * Provides initial EMV Chip data
     *
     * @return List<BerTlv>
     */
    private List<BerTlv> getInitData(TransactionData currentTxData) {
        if (buildConfigDebug)
            Log.d(TAG, "== getInitData() ==");

        List<BerTlv> initData = new ArrayList<>();
        // Seven tags go to initEMVProcessing in this order: C4, 9C, 9F1C, 9F41, 81, 9A and 9F21.
        initData.add(EMVProcessorHelper.createTlv(0xC4, "40000000"));
        initData.add(EMVProcessorHelper.createTlv(0x9C, "00"));
        initData.add(EMVProcessorHelper.createTlv(0x9F1C, currentTxData.getTerminalID()));
        // The transaction ID must be a decimal integer string; anything else makes
        // Integer.parseInt throw NumberFormatException, which process does not catch.
        initData.add(EMVProcessorHelper.createTlv(0x9F41, EMVProcessorHelper.encodeTransactionSequence(Integer.parseInt(currentTxData.getTransactionID()))));
        initData.add(EMVProcessorHelper.createTlv(0x81, EMVProcessorHelper.encodeAmount(currentTxData.getAmount())));
        // Date and time tags are encoded from the device clock at the moment the transaction
        // starts.
        initData.add(EMVProcessorHelper.createTlv(0x9A, EMVProcessorHelper.encodeTransactionDate(Calendar.getInstance())));
        initData.add(EMVProcessorHelper.createTlv(0x9F21, EMVProcessorHelper.encodeTransactionTime(Calendar.getInstance())));

        if (buildConfigDebug)
            Log.d(TAG, "initData.size() --> " + initData.size());

        return initData;
    }

    /**
     * Process transaction response
     *
     * @param reader
     * @param transactionResponse
     * @return TransactionDataResult
     */
    private TransactionDataResult processTransactionResponse(AudioReader reader, EMVProcessor.TransactionResponse transactionResponse, TransactionDataResult currentTxDataResult) {
        if (buildConfigDebug) {
            Log.d(TAG, "== processTransactionResponse() ==");
            Log.d(TAG, "currentTxDataResult.getResponseCode() == TransactionDataResult.RESP_CODE_OK : " + (currentTxDataResult.getResponseCode() == TransactionDataResult.RESP_CODE_OK));
            Log.d(TAG, "transactionResponse.getTransactionResult() : " + transactionResponse.getTransactionResult());
            Log.d(TAG, "transactionResponse.getTransactonResultDescription() : " + transactionResponse.getTransactonResultDescription());
            Log.d(TAG, "currentTxDataResult.getResponseCode() : " + currentTxDataResult.getResponseCode());
            Log.d(TAG, "currentTxDataResult.getResponseCodeDescription() : " + currentTxDataResult.getResponseCodeDescription());
        }

        // The outcome is decided by the callback's response code, not by the EMV
        // transactionResponse, which is only used for its description on the failure path.
        if ((currentTxDataResult.getResponseCode() == TransactionDataResult.RESP_CODE_OK)) {
            // On OK, the card is powered off and the result is returned unchanged apart from a
            // possible power-off error description.
            verifyStatusCard(reader, currentTxDataResult);

        } else {
            // Failure path: the EMV result text is joined with any host description before the
            // reader is cancelled.
            setCodeDescription(transactionResponse, currentTxDataResult);
            try {
                // A failed cancel is only logged, so the failure result is still returned to the
                // caller.
                reader.cancel();
                if (buildConfigDebug)
                    Log.d(TAG, "--> cancel().. ok");
            } catch (IOException e) {
                Log.e(TAG, "" + e.getMessage());
            }
        }
        return currentTxDataResult;

    }

    /**
     * Verify card status
     *
     * @param reader
     * @param currentTxDataResult
     */
    private void verifyStatusCard(AudioReader reader, TransactionDataResult currentTxDataResult) {
        if (buildConfigDebug) {
            Log.d(TAG, "== verifyStatusCard() ==");
        }
        try {
            // Powering off follows an approved online exchange; its status is only used for
            // logging, or for a description when the result is nonzero.
            AudioReader.CardStatusResponse cardStatusResponse = reader.performCardPowerOff();
            if (buildConfigDebug)
                Log.d(TAG, "Result : " + EMVProcessorHelper.getMessageResultDescription(cardStatusResponse.result));
            // A nonzero power-off result replaces the response description but leaves the OK
            // response code in place.
            if (cardStatusResponse.result != 0) {
                currentTxDataResult.setResponseCodeDescription(EMVProcessorHelper.getMessageResultDescription(cardStatusResponse.result));//card power off
            } else if (cardStatusResponse.isCardAvailable()) {
                if (buildConfigDebug)
                    Log.d(TAG, "Card IS available");

                if (cardStatusResponse.isCardPowered()) {
                    if (buildConfigDebug)
                        Log.d(TAG, "Card IS powered");

                    if (cardStatusResponse.isUnknownProtocol()) {
                        if (buildConfigDebug) {
                            Log.d(TAG, "ProtocolType : unknown");
                        } else if (buildConfigDebug) {
                            Log.d(TAG, "ProtocolType : " + cardStatusResponse.getProtocol());
                        }
                    }

                } else {
                    if (buildConfigDebug)
                        Log.d(TAG, "Card IS NOT powered");

                }
            } else {
                if (buildConfigDebug)
                    Log.d(TAG, "Card IS NOT available");
            }
        } catch (IOException e) {
            Log.e(TAG, "" + e.getMessage());
            // An IO failure while powering off turns into a RuntimeException out of process, so no
            // result is returned in that case, even after a host approval.
            throw new RuntimeException("La tarjeta fue retirada, no pudo finalizar la transacci\u00f3n");
        }
    }

    /**
     * Wait for card and EMV Reset
     *
     * @param reader
     */
    private void waitForCardAndEMVReset(AudioReader reader) {
        if (buildConfigDebug) {
            Log.d(TAG, "== waitForCardAndEMVReset() ==");
        }

        // Becomes true only when the reset result is 0 and the card is both available and powered;
        // any other combination throws below.
        boolean isValidCard = false;
        try {
            AudioReader.CardResetResponse cardResetResponse = reader.waitForCardAndEMVReset(DEFAULT_WAIT);
            if (cardResetResponse.result == 0) {
                if (buildConfigDebug) {
                    Log.d(TAG, "result : " + EMVProcessorHelper.getMessageResultDescription(cardResetResponse.result));
                }

                if (cardResetResponse.isCardAvailable()) {
                    if (buildConfigDebug) {
                        Log.d(TAG, "--> cardAvailable.. ok");
                    }

                    if (cardResetResponse.isCardPowered()) {
                        if (buildConfigDebug) {
                            Log.d(TAG, "--> cardPowered.. ok");
                            if (cardResetResponse.isUnknownProtocol()) {
                                Log.d(TAG, "--> unknown protocol");
                            } else {
                                Log.d(TAG, "--> protocol : " + cardResetResponse.getProtocol());
                            }
                        }

                        if (buildConfigDebug) {
                            Log.d(TAG, "--> atr : " + HexUtil.byteArrayToHexString(cardResetResponse.atr));
                        }

                        isValidCard = true;
                        if (buildConfigDebug) {
                            Log.d(TAG, "--> isValidCard : " + isValidCard);
                        }

                    } else {
                        if (buildConfigDebug) {
                            Log.d(TAG, "--> cardPowered.. NOT ok");
                        }
                    }
                } else {
                    if (buildConfigDebug) {
                        Log.d(TAG, "--> cardAvailable.. NOT ok");
                    }
                }
            }

            if (!isValidCard) {
                // The message comes from the reset result code, so when the result is 0 but the
                // card is absent or unpowered, the text is the helper's description for 0.
                throw new RuntimeException(EMVProcessorHelper.getMessageResultDescription(cardResetResponse.result));
            }
            // Reached only for a valid card; the dialog then reports the chip as read correctly.
            InfiniteReaderImpl.getCurrent().updateDialog(StringUtils.MSG_CHIP_CORRECT);
        } catch (IOException e) {
            Log.e(TAG, "" + e.getMessage());
            throw new RuntimeException("Error al intentar leer la tarjeta");
        }
    }

    /**
     * Load configuration
     *
     * @param reader
     */
    private void loadConfiguration(AudioReader reader) {
        if (buildConfigDebug) {
            Log.d(TAG, "== loadConfiguration() ==");
        }

        try {
            // Uses its own EMVProcessor instance, separate from the one process creates for the
            // transaction.
            EMVProcessor emvProcessor = new EMVProcessor(reader);

            // The reset reply is logged either way and its maxSize is used for the load even when
            // the reset result is nonzero.
            EMVProcessor.ResetParametersResponse resetParamsResponse = emvProcessor.resetParameters();
            if (resetParamsResponse.result != 0) {
                Log.w(TAG, "  Result: " + EMVProcessorHelper.getMessageResultDescription(resetParamsResponse.result));
            } else {
                Log.w(TAG, "  Result: " + EMVProcessorHelper.getMessageResultDescription(resetParamsResponse.result));
                Log.w(TAG, "  State: " + EMVProcessorHelper.getReaderStateDescription(resetParamsResponse.state));
                Log.w(TAG, "  MaxSize: " + resetParamsResponse.maxSize);
            }

            // StringUtils.EMV_CONFIGURATION is hex text with bytes separated by spaces, converted
            // here to raw bytes.
            byte[] configuration = HexUtil.hexStringToByteArray(StringUtils.EMV_CONFIGURATION, ' ');


            // The second argument is the reported maxSize less 9, for example 247 when the reader
            // reports 256.
            EMVProcessor.LoadParametersResponse loadParamsResponse = emvProcessor.loadParameters(configuration, resetParamsResponse.maxSize - 9);
            if (loadParamsResponse.result != 0) {
                Log.w(TAG, "  Result: " + EMVProcessorHelper.getMessageResultDescription(loadParamsResponse.result));
            } else {
                Log.d(TAG, "  Result: " + EMVProcessorHelper.getMessageResultDescription(loadParamsResponse.result));
                Log.d(TAG, "  State: " + EMVProcessorHelper.getReaderStateDescription(loadParamsResponse.state));
                Log.d(TAG, "  Received: " + loadParamsResponse.dataReceived);
            }
        } catch (AudioReaderException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Build response code description
     *
     * @param transactionResponse
     * @param currentTxDataResult
     */
    private void setCodeDescription(EMVProcessor.TransactionResponse transactionResponse, TransactionDataResult currentTxDataResult) {
        if (buildConfigDebug)
            Log.d(TAG, "== setCodeDescription() ==");

        String respCodeDescrition = transactionResponse.getTransactonResultDescription();
        // The host text is appended only when it is non-null and not the StringUtils.NULL_VALUE
        // sentinel; for example EMV text "A" and host text "B" become "A\nB".
        if ((currentTxDataResult.getResponseCodeDescription() != null) && (!StringUtils.NULL_VALUE.equals(currentTxDataResult.getResponseCodeDescription()))) {
            respCodeDescrition += "\n" + currentTxDataResult.getResponseCodeDescription();
        }

        if (buildConfigDebug)
            Log.d(TAG, "--> " + respCodeDescrition);

        currentTxDataResult.setResponseCodeDescription(respCodeDescrition);
    }

    /* ********************************************************
     *
     * INNER CLASS: EMVProcessorCallbackInfinite
     *
     * ****************************************************** */
    private class EMVProcessorCallbackInfinite implements EMVProcessorCallback {
        /**
         * Per-transaction data and result, both created empty and filled by the callback methods
         * as the EMV processor calls them.
         */
        private final TransactionData currentTxData = new TransactionData();
        private final TransactionDataResult result = new TransactionDataResult();
        private final TransactionDataRequest request;


        public EMVProcessorCallbackInfinite(TransactionDataRequest request) {
            this.request = request;
            // The request's data is copied into currentTxData at construction, before getInitData
            // reads it in process.
            currentTxData.loadDataFromTransactionDataRequest(request);
        }

        public TransactionData getCurrentTxData() {
            return currentTxData;
        }

        public TransactionDataResult getResult() {
            return result;
        }

        @Override
        public byte[] onCardHolderSelectionRequest(byte[] data) {
            if (buildConfigDebug)
                Log.d(TAG, "== EMVProcessorCallbackInfinite.onCardHolderSelectionRequest() ==");

            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public byte[] onPanCheckingRequest(byte[] data) {
            if (buildConfigDebug)
                Log.d(TAG, "== EMVProcessorCallbackInfinite.onPanCheckingRequest() ==");

            List<BerTlv> resultOnPANChecking = new ArrayList<>();
            // Every PAN check is answered with a single CC tag of value "00"; the incoming data is
            // not inspected.
            resultOnPANChecking.add(EMVProcessorHelper.createTlv(0xCC, "00"));
            return BerTlv.listToByteArray(resultOnPANChecking);
        }

        /**
         *
         * @param data all raw tlv data
         * @return authenticaction response
         */
        @Override
        public byte[] onOnlineProcessingRequest(byte[] data) {
            if (buildConfigDebug) {
                Log.d(TAG, "== EMVProcessorCallbackInfinite.onOnlineProcessingRequest() ==");
                Log.d(TAG, "receivedBytes : " + data.length);
            }

            // Must run before buildTransactionData, which copies responseTlv into currentTxData;
            // an unsupported tag length throws here before any host call.
            responseTlv = buildTlv(data);
            Log.d(TAG, "responseTlv length : " + responseTlv.length());

            // Sets tk2 and the card fields that processIfIsChapterX and the connector read next.
            buildTransactionData(data);

            MobileResponse mobileResponse = null;
            InfiniteReaderImpl.getCurrent().updateDialog(StringUtils.MSG_WAITING_RESPONSE);
            // Runs before the host call because it may blank TrackII and fills the Ez token field
            // that travels with currentTxData.
            processIfIsChapterX(data);
            // Only an exact, case-sensitive "checkin" operation goes to doCheckin; every other
            // operation is sent as a purchase.
            if(request.getOperation().equals("checkin"))
                mobileResponse = switchConnector.doCheckin(currentTxData);
            else
                mobileResponse = switchConnector.doPurchase(currentTxData);


            // Fills result from the host reply; a -2 code then triggers the broken-transaction
            // lookup by transaction ID.
            buildTransactionDataResult(mobileResponse);
            if (result.getResponseCode() == -2) {
                InfiniteReaderImpl.getCurrent().updateDialog(StringUtils.MSG_RETRYIES);
                TransactionDataResult onBrokenTResult = m_readerCallback.onBrokenTransaction(request.getTransactionID());
                // Only an OK lookup replaces mobileResponse; otherwise the original -2 response
                // goes on to buildResultForEMVProcessor and is sent as EMV_OL_FAILED.
                if (onBrokenTResult.getResponseCode() == TransactionDataResult.RESP_CODE_OK) {
                    mobileResponse = processMobileResponseFromOnBrokenT(onBrokenTResult);
                }
            }

            return buildResultForEMVProcessor(mobileResponse);
        }

        /**
         *
         * @param tlv <BerTLV>
         * @return String value of BerTlv parameter
         */
        private String convertTLV(BerTlv tlv) {
            if (buildConfigDebug) {
                Log.d(TAG, "== EMVProcessorCallbackInfinite.convertTLV() ==");
                Log.d(TAG, "item( TAG ) : " + tlv.toString());
            }

            // Only the first length byte is read; 0 to 9 give "00" to "09", 10 gives "0a", 11 to
            // 15 give "0b" to "0f" and 16 to 127 two hex digits, for example 26 gives "1a".
            int length = tlv.getLengthBytes()[0];
            String lengthText = String.valueOf(length);

            String value = "";

            if (lengthText.length() == 1) {
                lengthText = "0" + lengthText;
                value = tlv.getTag().toHexValue() + lengthText + tlv.getValueAsHexString();
            } else if (length == 10) {
                lengthText = "0a";
                value = tlv.getTag().toHexValue() + lengthText + tlv.getValueAsHexString();
            } else if (length > 10) {
                lengthText = Integer.toHexString(length);
                if (lengthText.length() == 1) {
                    value = tlv.getTag().toHexValue() + "0" + lengthText + tlv.getValueAsHexString();
                } else {
                    value = tlv.getTag().toHexValue() + lengthText + tlv.getValueAsHexString();
                }
            } else {
                // A first length byte with its top bit set is negative as a Java byte and lands
                // here, aborting buildTlv and the online step.
                throw new RuntimeException(" ERROR convertTLV " + " item.tag = " + tlv.getTag());
            }

            return value;
        }

        @Override
        public void onConfirmOrReverseOnlineRequest(byte[] data) {
            if (buildConfigDebug)
                Log.d(TAG, "== EMVProcessorCallbackInfinite.onConfirmOrReverseOnlineRequest() ==");

            // Tag CB carries the terminal's final transaction result, decoded as an int.
            int transactionResult = EMVProcessorHelper.decodeInt(BerTlv.find(data, 0xCB).getValue());
            if (buildConfigDebug)
                Log.d(TAG, "<-- transactionResult : " + transactionResult);

            boolean invokeReversalLogic = true;
            // Results 0, 1 and 129, or a host decline (-1), need no reversal; any other value, for
            // example 2 after a host approval, marks the transaction for reversal.
            if ((transactionResult == 1) || (transactionResult == 129) || (transactionResult == 0) || (result.getResponseCode() == -1)
            ) {
                invokeReversalLogic = false;
            }

            if (invokeReversalLogic) {
                if (buildConfigDebug)
                    Log.d(TAG, "--> reverse? " + invokeReversalLogic);

                result.setTransactionID(currentTxData.getTransactionID());
                result.setAmount(currentTxData.getAmount());
                // Writing -3 into the shared result makes processTransactionResponse take the
                // failure path, so an earlier host approval is replaced by the reversal message
                // and the reader is cancelled.
                result.setResponseCode(-3);
                result.setResponseCodeDescription(StringUtils.MSG_REVERSE_REQUEST_READER);

            } else {
                Log.d(TAG, "By Business Rules, Confirm is not need it!!");
            }
        }

        /**
         * Build TRX data
         *
         * @param data
         */
        private void buildTransactionData(byte[] data) {
            if (buildConfigDebug)
                Log.d(TAG, "== EMVProcessorCallbackInfinite.buildTransactionData() ==");

            // POS entry mode, terminal type, currency code and country code are fixed values for
            // every chip transaction, whatever the card sends.
            currentTxData.setPosEntryMode(2); //Chip
            currentTxData.setTerminalType("21");
            currentTxData.setTransactionCurrencyCode("0484");
            currentTxData.setTerminalCountryCode("0484");

            // Each field is copied as hex text from its tag in the online request data.
            currentTxData.setRawPAN(BerTlv.find(data, 0x5A).getValueAsHexString());
            currentTxData.setDedicatedFileName(BerTlv.find(data, 0x84).getValueAsHexString());
            currentTxData.setAppCryptogram(BerTlv.find(data, 0x9F26).getValueAsHexString());
            currentTxData.setCryptoInfoData(BerTlv.find(data, 0x9F27).getValueAsHexString());
            currentTxData.setApplicationTransactionCounter(BerTlv.find(data, 0x9F36).getValueAsHexString());
            currentTxData.setApplicationInterchangeProfile(BerTlv.find(data, 0x82).getValueAsHexString());
            currentTxData.setUnpredictableNumber(BerTlv.find(data, 0x9F37).getValueAsHexString());
            currentTxData.setTerminalVerificationResult(BerTlv.find(data, 0x95).getValueAsHexString());
            currentTxData.setIssuerApplicationData(BerTlv.find(data, 0x9F10).getValueAsHexString());
            currentTxData.setPanSequenceNumber(BerTlv.find(data, 0x5F34).getValueAsHexString());
            currentTxData.setCVMResults(BerTlv.find(data, 0x9F34).getValueAsHexString());
            currentTxData.setTrackII(BerTlv.find(data, 0x57).getValueAsHexString());
            tk2 = BerTlv.find(data, 0x57).getValueAsHexString();
            // Cardholder name, tag 5F20, is the only value converted from hex to plain text.
            currentTxData.setCardHolderName(com.datecs.audioreaderemv.util.StringUtils.convertHexToString(BerTlv.find(data, 0x5F20).getValueAsHexString()));
            currentTxData.setExpirationDate(BerTlv.find(data, 0x5F24).getValueAsHexString());

            // responseTlv was set just before this call in onOnlineProcessingRequest, so the full
            // tag dump goes to the switch with the parsed fields.
            currentTxData.setTlv(responseTlv);
            if(buildConfigDebug)
                Log.d(TAG, currentTxData.toString());


        }

        /**
         * Build result for EMVProcessor
         *
         * @param response
         * @return byte[]
         */
        private byte[] buildResultForEMVProcessor(MobileResponse response) {
            if (buildConfigDebug) {
                Log.d(TAG, "== EMVProcessorCallbackInfinite.buildResult() ==");
                Log.d(TAG, "response : " + response);
            }
            List<BerTlv> result = new ArrayList<>();
            // Response code 0 sends EMV_OL_SUCCESS_TC in tag C7, plus tag 91 when issuer
            // authentication data is present. -2 sends EMV_OL_FAILED and a host decline (-1)
            // EMV_OL_SUCCESS_AAC. Any other code sends EMV_OL_INVALID.
            if (response.getResponseCode() == TransactionDataResult.RESP_CODE_OK) {
                result.add(EMVProcessorHelper.createTlv(0xC7, EMV_OL_SUCCESS_TC));
                if (isSetIAD(response)) {
                    setIssuerAuthenticationData(result, response);
                }
            } else {
                switch (response.getResponseCode()) {
                    case -2:
                        //Broken Transaction
                        result.add(EMVProcessorHelper.createTlv(0xC7, EMV_OL_FAILED));
                        break;
                    case -1:
                        result.add(EMVProcessorHelper.createTlv(0xC7, EMV_OL_SUCCESS_AAC));
                        break;
                    default:
                        result.add(EMVProcessorHelper.createTlv(0xC7, EMV_OL_INVALID));
                        break;
                }
            }
            // Tag 8A is added after C7 and any 91, so every reply starts with C7 and ends with 8A.
            result.add(EMVProcessorHelper.createTlv(0x8A, (response.getResponseCode() == TransactionDataResult.RESP_CODE_OK) ? VALUE_TAG8C_OK : VALUE_TAG8C_NOT_OK));
            return BerTlv.listToByteArray(result);
        }

        /**
         * Is Issuer Authentication Data set
         *
         * @param mobileResponse
         * @return boolean
         */
        private boolean isSetIAD(MobileResponse mobileResponse) {
            if (buildConfigDebug) {
                Log.d(TAG, "== EMVProcessorCallbackInfinite.isSetIAD() ==");
                Log.d(TAG, "--> " + (!("".equals(mobileResponse.getIssuerAuthenticationData()))));
            }

            // Only an exact empty string counts as absent; any other value, including null, is
            // treated as set.
            return (!("".equals(mobileResponse.getIssuerAuthenticationData())));
        }

        /**
         * Set Issuer Authentication Data
         *
         * @param result
         * @param mobileResponse
         */
        private void setIssuerAuthenticationData(List<BerTlv> result, MobileResponse mobileResponse) {
            Log.d(TAG, "== EMVProcessorCallbackInfinite.setSecondCryptogram() ==");

            // Every "N" character is removed before the value goes into tag 91, for example
            // "12N34" becomes "1234".
            String iad = mobileResponse.getIssuerAuthenticationData().replaceAll("N", "");
            result.add(EMVProcessorHelper.createTlv(0x91, iad));
        }

        /**
         * Build transaction data result
         *
         * @param mobileResponse
         */
        private void buildTransactionDataResult(MobileResponse mobileResponse) {
            if (buildConfigDebug)
                Log.d(TAG, "== EMVProcessorCallbackInfinite.buildTransactionDataResult() ==");

            // Card and amount fields always come from currentTxData, while the response code and
            // the approval or decline details come from the host reply.
            result.setAmount(currentTxData.getAmount());
            result.setCardHolderName(currentTxData.getCardHolderName());
            result.setFeeAmount(currentTxData.getFeeAmount());
            result.setMaskedPAN(currentTxData.getMaskedPAN());
            result.setPosEntryMode(currentTxData.getPosEntryMode());
            result.setTransactionID(currentTxData.getTransactionID());
            result.setARQC(currentTxData.getAppCryptogram());
            // Chip transactions are always reported as not swiped.
            result.setSwiped(false);
            result.setExpirationDate(currentTxData.getExpirationDateEx());
            result.setAID(currentTxData.getAID());
            // The code is copied before the branch below, so onOnlineProcessingRequest can test it
            // for -2 right after this call.
            result.setResponseCode(mobileResponse.getResponseCode());

            if (result.getResponseCode() == TransactionDataResult.RESP_CODE_OK) {
                InfiniteReaderImpl.getCurrent().updateDialog(StringUtils.MSG_APPROVED);
                PrintingInfo mPrintingInfo = new PrintingInfo();
                // An approved reply's description is parsed as JSON printing information, from
                // which issuer, tracing, product and batch fields are taken.
                mPrintingInfo.fromJSON(mobileResponse.getDescription());

                result.setAuthorizationNumber(mobileResponse.getAuthorizationNumber());
                result.setIssuerName(mPrintingInfo.getIssuerName());
                result.setTracingNumber(mPrintingInfo.getTracingNumber());
                result.setProductName(mPrintingInfo.getProductName());
                result.setProductType(mPrintingInfo.getProductType());
                result.setBatNumberInternal(mPrintingInfo.getBatNumberInternal());
            } else {
                InfiniteReaderImpl.getCurrent().updateDialog(StringUtils.MSG_DENIED);
                // On decline the description is stored as plain text, and the printing fields keep
                // any earlier values.
                result.setResponseCodeDescription(mobileResponse.getDescription());
            }
        }

        /**
         * Build a mobile response from the onBrokenTransaction result
         *
         * @param onBrokenTResult
         * @return MobileResponse
         */
        private MobileResponse processMobileResponseFromOnBrokenT(TransactionDataResult onBrokenTResult) {
            if (buildConfigDebug)
                Log.d(TAG, "== .processMobileResponseFromOnBrokenT() ==");

            MobileResponse mobileResponse = new MobileResponse();
            mobileResponse.setResponseCode(onBrokenTResult.getResponseCode());
            // The caller passes only OK results here, so the first branch is the one normally
            // taken.
            if (mobileResponse.getResponseCode() == TransactionDataResult.RESP_CODE_OK) {
                AuthDetailList mList = new AuthDetailList();
                // The lookup's description is parsed as a JSON AuthDetailList; an empty list
                // leaves the response OK with no description or authorization number.
                mList.fromJSON(onBrokenTResult.getResponseCodeDescription());
                if (mList.getOrderedList().size() > 0) {
                    // Only the entry keyed "1" is examined, whatever else the list holds.
                    AuthDetail detail = mList.getList().get("1");
                    if (StringUtils.STATUS_DESCRIPTION_APRROVED.equals(detail.getStatusDescription())) {
                        mobileResponse.setDescription(detail.getPrintingInfo());
                        mobileResponse.setAuthorizationNumber(detail.getAuthorizationNumber());
                    } else {
                        mobileResponse.setDescription(detail.getStatusDescription());
                        // A lookup that found the transaction but not approved is turned into a
                        // host decline, code -1, which gives EMV_OL_SUCCESS_AAC and no reversal.
                        mobileResponse.setResponseCode(-1);
                    }
                }
            } else {
                mobileResponse.setDescription(onBrokenTResult.getResponseCodeDescription());
            }

            // Rebuilds result from this response, overwriting what the first, -2 call to
            // buildTransactionDataResult wrote.
            buildTransactionDataResult(mobileResponse);
            return mobileResponse;
        }

        private void processIfIsChapterX(byte[] dataCardEMV) {
            if(buildConfigDebug) {
                Log.d(TAG, "== EMVProcessorCallbackInfinite.processIfIsChapterX() ==");
                Log.d(TAG, "bCapX --> " + SHAUtils.bCapx);
            }
            // A static flag on SHAUtils decides whether token data is built; when it is off, Ez is
            // emptied and TrackII is sent as set.
            if (SHAUtils.bCapx) {
                try {
                    SHAUtils sutils = new SHAUtils(serial, ctx, 2);
                    // The token lookup uses the serial, the context and the track 2 value saved in
                    // tk2.
                    Map<String, String> values = sutils.getTokens(ctx, serial, "infinite", tk2, "");
                    if (dataCardEMV != null) {
                        String kserial = "53460144" + serial;
                        // Default KSN used when the lookup gives no KSN entry; swipe and error
                        // counts likewise default to "0".
                        String ksn = sutils.LPad(kserial, 20, '0');
                        String numswipes = "0";
                        String numErrs = "0";

                        if (values.get("KSN") != null)
                            ksn = values.get("KSN");
                        if (values.get("NSWP") != null)
                            numswipes = values.get("NSWP");
                        if (values.get("NBADS") != null)
                            numErrs = values.get("NBADS");
                        if (values.get("EZ") != null)
                            currentTxData.setEz(values.get("EZ"));
                        if (values.get("CRCEZ") != null)
                            currentTxData.setCrcez(values.get("CRCEZ"));

                        // Joins KSN, padded swipe and error counts, the LT and EZ values, the
                        // masked PAN from index 12 onward and CRCEZ; a masked PAN shorter than 12
                        // characters throws and reaches the catch below.
                        String TokenEZ = "! EZ00098 " + ksn + sutils.RPad(numswipes, 7, '0') + sutils.RPad(numErrs, 2, '0') + "105" + values.get("LT") + "0000" + values.get("EZ") + currentTxData.getMaskedPAN().substring(12) + values.get("CRCEZ");


                        // TrackII is blanked whenever tokens are built, so the raw track 2 does
                        // not go to the switch with them.
                        currentTxData.setTrackII("");

                        String valstplaza = sutils.getParams(2);
                        String valstcol = sutils.LPad("IDTSF" + serial, 20, ' ');
                        String valtsaid = sutils.getParams(3);
                        String TokenES = "! ES00060 " + valstplaza + valstcol + valtsaid + "0";
                        currentTxData.setTrackII("");

                        Log.d(TAG, "Token EZ:" + TokenEZ + TokenES);

                        // The joined EZ and ES tokens replace the Ez value set from the lookup a
                        // few lines above.
                        currentTxData.setEz(TokenEZ + TokenES);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.d(TAG, "Error en el crifrado capX" + ex.getMessage());
                    // Without its tokens the card data is not sent in clear either.
                    currentTxData.setTrackII("");
                    currentTxData.setEz("");
                }
            } else {
                currentTxData.setEz("");
            }
        }

        /**
         *
         * @param data
         * @return String with TLV data
         */
        private String buildTlv(byte[] data) {
            if (buildConfigDebug) {
                Log.d(TAG, "== EMVProcessorCallbackInfinite.buildTlv() ==");
                Log.d(TAG, "data : " + data.length);
            }

            // The whole online request is split into tags and each is re-encoded by convertTLV, so
            // the result is the tags' hex text joined in received order.
            List<BerTlv> list = BerTlv.createList(data);
            StringBuilder tlv = new StringBuilder();

            for (BerTlv tlItem : list) {
                tlv.append(convertTLV(tlItem));
            }

            return tlv.toString();
        }
    }
}
