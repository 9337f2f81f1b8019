/*
 * Drives an IDTech card reader for a sale, a status query, a connection test and CapX key setup,
 * opening a new IDTechDevice for each call and closing it when the call is done. startTransaction
 * reads a card on a worker thread. A read without EMV data becomes swipe TransactionData that goes
 * back to the callback. A chip read is copied into an IDTechTransaction, sent through the
 * inherited switchConnector, and answered as a TransactionDataResult. keysinitialize runs in two
 * steps on one instance, "init" before "response", because the second step reuses the serial the
 * first one stored.
 */
package com.sf.upos.reader.idtech;

import android.app.Activity;
import android.util.Log;

import com.datecs.audioreaderemv.tlv.BerTlv;
import com.datecs.audioreaderemv.util.StringUtils;
import com.sf.upos.reader.GenericReader;
import com.sf.upos.reader.HALReaderCallback;
import com.sf.upos.reader.IHALReader;
import com.sf.upos.reader.StatusReader;
import com.sf.upos.reader.TransactionData;
import com.sf.upos.reader.TransactionDataRequest;
import com.sf.upos.reader.TransactionDataResult;
import com.sf.upos.reader.idtech.kernel.IDTechTransaction;
import com.sf.utils.SHAUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import idtech.IDTechDevice;
import ralmelin.mobile.messaging.MobileResponse;
import ralmelin.mobile.messaging.PrintingInfo;

/**
 * The IDTech readers, on the audio jack ("idtech") or on USB ("idtech_usb"). A swipe goes back to
 * the app through onSwipedCard, which sends it once the CVV is known; a chip read goes to the
 * switch here, with the card's tags as the IDTech kernel's TLV text.
 */
public class IDTechReaderImpl extends GenericReader implements IHALReader {

    public static final String HARDWARE_NAME_AUDIO = "idtech";
    public static final String HARDWARE_NAME_USB = "idtech_usb";
    private static final String TAG = IDTechReaderImpl.class.getSimpleName();
    /**
     * Entry modes written to TransactionData: 1 on the swipe path, 2 on the chip path.
     */
    private static final int POS_ENTRY_SWIPE = 1;
    private static final int POS_ENTRY_CHIP = 2;
    /**
     * Written on both the swipe and chip paths, whatever the device's own TransactionCurrencyCode
     * setting is; that setting goes only into the IDTechTransaction.
     */
    private static final String CURRENCY_CODE = "0484";

    private final String hardwareName;
    /**
     * Digits of the serial kept by keysinitialize's "init" for its "response".
     */
    private String serial;

    /**
     * hardwareName also picks the connection in connect: only an exact "idtech_usb" gives USB, and
     * any other value, null included, opens the audio jack.
     */
    public IDTechReaderImpl(String hardwareName) {
        this.hardwareName = hardwareName;
    }

    @Override
    public String getHardwareName() {
        return hardwareName;
    }

    private IDTechDevice connect() throws IOException {
        return IDTechDevice.connect(HARDWARE_NAME_USB.equals(hardwareName));
    }

    @Override
    public void startTransaction(final Activity activity, final TransactionDataRequest request, final int timeout,
                                 final HALReaderCallback callback) {
        // Set before the thread starts so that the switch call in purchase already has the
        // activity as its context.
        switchConnector.setContext(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                IDTechDevice device;
                try {
                    // If the connection fails there is no device to close, so the method finishes
                    // with code -4 and returns before the try/finally that closes it.
                    device = connect();
                } catch (IOException e) {
                    Log.e(TAG, "" + e.getMessage());
                    TransactionDataResult result = new TransactionDataResult();
                    result.setResponseCode(-4);
                    result.setResponseCodeDescription("Lector no conectado");
                    callback.onFinishedTransaction(result);
                    return;
                }
                try {
                    // Each transaction opens a new device, so the XML configuration from the
                    // request's raw resource is loaded again before every read.
                    device.loadConfiguration(activity.getResources().openRawResource(request.getRawXmlID()));
                    IDTechDevice.CardRead card = device.readCard(request.isChipReading(), timeout, request.getAmount());
                    // No EMV data means a magnetic read: the callback gets TransactionData and
                    // nothing is sent to the switch here.
                    if (card.emvData == null) {
                        callback.onSwipedCard(swipedCard(card, request));
                    } else {
                        callback.onFinishedTransaction(purchase(device, card.emvData, request));
                    }
                } catch (IOException e) {
                    Log.e(TAG, "" + e.getMessage());
                    TransactionDataResult result = new TransactionDataResult();
                    result.setResponseCodeDescription("" + e.getMessage());
                    callback.onFinishedTransaction(result);
                } finally {
                    // Runs after the callback has returned, so every callback runs on
                    // "IDTechReaderThread" while the device is still open.
                    device.close();
                }
            }
        }, "IDTechReaderThread").start();
    }

    private static TransactionData swipedCard(IDTechDevice.CardRead card, TransactionDataRequest request) {
        TransactionData data = new TransactionData();
        data.loadDataFromTransactionDataRequest(request);
        data.setTransactionCurrencyCode(CURRENCY_CODE);
        data.setPosEntryMode(POS_ENTRY_SWIPE);
        // Sentinels are removed first: ";4111111111111111=25121010000?" becomes
        // "4111111111111111=25121010000", giving PAN "4111111111111111" and expiry "2512".
        String track2 = card.track2.replaceAll("[;?]", "");
        int separator = track2.indexOf('=');
        // Track 2 must hold an '=' followed by at least four characters; the substrings depend on
        // it.
        data.setRawPAN(track2.substring(0, separator));
        data.setExpirationDate(track2.substring(separator + 1, separator + 5));
        data.setTrackII(track2);
        // The name is the second '^' field, so "B4111^NAME^2512" gives "NAME"; with no '^' it is
        // empty. field3 keeps the whole raw track 1.
        String[] track1 = card.track1.split("\\^");
        data.setCardHolderName(track1.length > 1 ? track1[1] : "");
        data.setField3(card.track1);
        return data;
    }

    private TransactionDataResult purchase(IDTechDevice device, byte[] emvData, TransactionDataRequest request) {
        IDTechTransaction chip = new IDTechTransaction();
        // These settings come from the configuration loaded in startTransaction, so purchase only
        // makes sense after loadConfiguration.
        chip.setTerminalType(device.getSetting("TerminalType"));
        chip.setTerminalCountryCode(device.getSetting("TerminalCountryCode"));
        chip.setTransactionCurrencyCode(device.getSetting("TransactionCurrencyCode"));
        chip.setAppVersionNum(device.getSetting("AppVersionNumber"));
        chip.setAmount(request.getAmount());
        chip.setTransactionSequenceCounter(request.getTransactionID());
        // Tag values are hex strings; only the application label (0x50) and cardholder name
        // (0x5F20) are turned into text.
        chip.setPan(tag(emvData, 0x5A));
        chip.setDedicatedFileName(tag(emvData, 0x84));
        chip.setAppLabel(StringUtils.convertHexToString(tag(emvData, 0x50)));
        chip.setCrypto1(tag(emvData, 0x9F26));
        chip.setCryptoInfData(tag(emvData, 0x9F27));
        chip.setCounter(tag(emvData, 0x9F36));
        chip.setApplicationInterchangeProfile(tag(emvData, 0x82));
        chip.setUnpredictableNumber(tag(emvData, 0x9F37));
        chip.setTerminalVerificationResult(tag(emvData, 0x95));
        chip.setIssuerAppData(tag(emvData, 0x9F10));
        chip.setPanSequenceNumber(tag(emvData, 0x5F34));
        chip.setCVMResults(tag(emvData, 0x9F34));
        chip.setTrackII(tag(emvData, 0x57));
        chip.setCHNHexa(tag(emvData, 0x5F20));
        chip.setExpDate(tag(emvData, 0x5F24));
        chip.setTransactionDate(tag(emvData, 0x9A));

        TransactionData data = new TransactionData();
        data.loadDataFromTransactionDataRequest(request);
        data.setPosEntryMode(POS_ENTRY_CHIP);
        data.setTransactionCurrencyCode(CURRENCY_CODE);
        data.setRawPAN(chip.getPan());
        data.setCardHolderName(StringUtils.convertHexToString(chip.getCHNHexa()));
        data.setExpirationDate(chip.getExpDate());
        data.setTrackII(chip.getTrackII());
        data.setDedicatedFileName(chip.getDedicatedFileName());
        data.setAppCryptogram(chip.getCrypto1());
        // The TLV text is built after every setter above, so it carries all the tags copied in.
        data.setTlv(chip.builTlvForIdTech().toString());

        // A blocking call, made on the reader thread.
        MobileResponse response = switchConnector.doPurchase(data);
        TransactionDataResult result = new TransactionDataResult();
        result.setResponseCode(response.getResponseCode());
        result.setTransactionID(data.getTransactionID());
        result.setAmount(data.getAmount());
        result.setMaskedPAN(data.getMaskedPAN());
        // On approval the description holds JSON for PrintingInfo; otherwise it is used as plain
        // text for the error.
        if (result.getResponseCode() == TransactionDataResult.RESP_CODE_OK) {
            PrintingInfo printingInfo = new PrintingInfo();
            printingInfo.fromJSON(response.getDescription());
            result.setAuthorizationNumber(response.getAuthorizationNumber());
            result.setIssuerName(printingInfo.getIssuerName());
            result.setTracingNumber(printingInfo.getTracingNumber());
            result.setProductName(printingInfo.getProductName());
            result.setProductType(printingInfo.getProductType());
            result.setBatNumberInternal(printingInfo.getBatNumberInternal());
        } else {
            result.setResponseCodeDescription(response.getDescription());
        }
        return result;
    }

    private static String tag(byte[] emvData, int tag) {
        return BerTlv.find(emvData, tag).getValueAsHexString();
    }

    /**
     * Reports the reader's identification and battery on a new thread; null when none answers.
     */
    @Override
    public void getStatusReader(Activity activity, int timeout, final HALReaderCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null if connecting or any query throws, and the callback is called exactly
                // once either way.
                StatusReader status = null;
                try {
                    IDTechDevice device = connect();
                    status = new StatusReader();
                    status.setName(hardwareName);
                    status.setVersion(device.getFirmwareVersion());
                    status.setSerialNumber(device.getSerialNumber());
                    status.setLevel(device.getBatteryLevel());
                    device.close();
                } catch (IOException e) {
                    Log.e(TAG, "" + e.getMessage());
                }
                callback.onStatusReader(status);
            }
        }).start();
    }

    /**
     * Whether a reader answers, reported on the caller's thread.
     */
    @Override
    public boolean test(Activity activity, int timeout, HALReaderCallback callback) {
        // Runs on the caller's thread and blocks it while the device opens and closes.
        boolean result = false;
        try {
            connect().close();
            result = true;
        } catch (IOException e) {
            Log.e(TAG, "" + e.getMessage());
        }
        if (callback != null) {
            callback.onTestResult(result);
        }
        return result;
    }

    /**
     * CapX key initialization for the reader's serial: "init" answers the request, "response"
     * keeps the host's key and answers "OK".
     */
    @Override
    public String keysinitialize(Activity activity, TransactionDataRequest data, Map<String, String> values,
                                 HALReaderCallback listener) {
        switchConnector.setContext(activity);
        // Events are matched case-insensitively; any other event opens and closes the device and
        // sends no answer.
        String event = values.get("event");
        try {
            IDTechDevice device = connect();
            Map<String, String> answer = new HashMap<>();
            answer.put("Event", event);
            if ("init".equalsIgnoreCase(event)) {
                // Only digits are kept, so "AB-00123" becomes "00123". It is kept in the field for
                // a later "response".
                serial = device.getSerialNumber().replaceAll("[^0-9]", "");
                answer.put("Response", new SHAUtils(serial, activity, 2).initialize(activity, serial));
                answer.put("serial", serial);
                listener.onFinishedInit(answer);
            } else if ("response".equalsIgnoreCase(event)) {
                // Uses the serial kept by an earlier "init" on this same instance; without one it
                // is null.
                new SHAUtils(serial, activity, 2).responseInit(activity, values.get("data"), values.get("crc"), values.get("ksn"), serial);
                answer.put("Response", "OK");
                listener.onFinishedInit(answer);
            }
            device.close();
        } catch (IOException e) {
            Log.e(TAG, "" + e.getMessage());
        }
        // Always empty; the answers go through the listener.
        return "";
    }
}
