/*
 * Turns each switch operation into one blocking HTTP POST and the reply into a result. doPurchase
 * and doCheckin fill a message object from TransactionData and return the MobileResponse as it is.
 * Report, cancellation, registration and signature build a flat JSON object with json() and pass
 * the reply through toResult. All of them go through send, which reads the target from the
 * preferences of the context setContext stored, so setContext must run first. A transport failure
 * comes back as a response, not an exception. Because the calls block, they must run off the main
 * thread.
 */
package com.sf.connectors;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.beltara.mpos.AppPreferences;
import com.sf.upos.reader.TransactionData;
import com.sf.upos.reader.TransactionDataRequest;
import com.sf.upos.reader.TransactionDataResult;

import org.json.me.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ralmelin.mobile.messaging.Initialization;
import ralmelin.mobile.messaging.MobileResponse;
import ralmelin.mobile.messaging.PurchaseMessageTLV;

/**
 * Posts each operation to the switch URL of the "SwitchWebServicesURL" preference as plain HTTP:
 * the body is the operation's JSON message, the X-Operation header names the operation, and the
 * answer is a MobileResponse. A purchase travels as PurchaseMessageTLV, with track 1 in msr1,
 * track 2 in msr2 and the CapX tokens in msr3; a check-in as Initialization.
 */
class HttpSwitchConnector implements ISwitchConnector {

    private static final String TAG = HttpSwitchConnector.class.getSimpleName();
    private static final String OPERATION_HEADER = "X-Operation";
    /**
     * Applied separately to connecting and to reading, so a switch that does not answer costs up
     * to 30 seconds per stage before send gives up.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * The code send puts on the response when the switch cannot be reached or answers with a
     * status other than 200.
     */
    private static final int BROKEN_TRANSACTION = -2;

    private volatile Context context;
    private boolean buildConfigDebug;

    void setBuildConfigDebug(boolean buildConfigDebug) {
        this.buildConfigDebug = buildConfigDebug;
    }

    @Override
    public void setContext(Activity activity) {
        // The application context, not the activity, is kept: this connector lives as long as the
        // process in ConnectorMngr, and the preferences it needs are the same through either.
        context = activity.getApplicationContext();
    }

    @Override
    public MobileResponse doPurchase(TransactionData transactionData) {
        PurchaseMessageTLV message = new PurchaseMessageTLV();
        // Double.valueOf throws on a null or non-numeric amount, and it does so here, before any
        // request goes out; the fee is parsed only when present and is otherwise left unset.
        message.setAmount(Double.valueOf(transactionData.getAmount()));
        if (transactionData.getFeeAmount() != null) {
            message.setFeeAmount(Double.valueOf(transactionData.getFeeAmount()));
        }
        message.setPosEntryMode(transactionData.getPosEntryMode());
        message.setUser(transactionData.getUser());
        message.setLatitud(transactionData.getLatitud());
        message.setLongitud(transactionData.getLongitud());
        message.setRetrievalReferenceCode(transactionData.getTransactionID());
        message.setCurrencyCode(transactionData.getTransactionCurrencyCode());
        message.setCvc(transactionData.getCVV());
        message.setReference1(transactionData.getReference1());
        message.setReference2(transactionData.getReference2());
        message.setEmvTags(transactionData.getTlv());
        // msr1 takes TransactionData's field3, and track II goes in its swiped form, so a chip's
        // track 2 equivalent travels with "=" and without the trailing F padding.
        message.setMsr1(transactionData.getField3());
        message.setMsr2(transactionData.getTrackIIEx());
        message.setMsr3(transactionData.getEz());
        message.setCardNumber(transactionData.getRawPAN());
        message.setExpirationDate(transactionData.getExpirationDate());
        return send("purchase", message.toJSON());
    }

    @Override
    public MobileResponse doCheckin(TransactionData transactionData) {
        Initialization message = new Initialization();
        message.setAmount(Double.valueOf(transactionData.getAmount()));
        message.setTokens(transactionData.getEz());
        message.setRetrievalReferenceCode(transactionData.getTransactionID());
        message.setUser(transactionData.getUser());
        message.setCurrencyCode(transactionData.getTransactionCurrencyCode());
        return send("checkin", message.toJSON());
    }

    @Override
    public TransactionDataResult getReportTransaction(TransactionDataRequest request) {
        return toResult(send("report", json("us", request.getUser(), "tp", request.getTransactionType(),
                "dt", request.getReportDate())));
    }

    @Override
    public TransactionDataResult doCancelation(TransactionDataRequest request) {
        return toResult(send("cancel", json("us", request.getUser(), "rrc", request.getTransactionID(),
                "an", request.getAuthorizationNumber(), "ext", request.getTracingNumber(), "aa", request.getAmount(),
                "lt", request.getLatitud(), "lg", request.getLongitud(), "cc", request.getCurrencyCode())));
    }

    @Override
    public TransactionDataResult register(TransactionDataRequest request) {
        return toResult(send("register", json("mid", request.getMerchantID(), "un", request.getUserName(),
                "us", request.getUser(), "pw", request.getPassword(), "em", request.getEmail())));
    }

    @Override
    public TransactionDataResult signTransaction(Bitmap signature, TransactionDataRequest request) {
        String image = "";
        if (signature != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 100 has no effect; NO_WRAP keeps the Base64
            // text on one line inside the JSON string. Without a signature, img is sent as an
            // empty string.
            signature.compress(Bitmap.CompressFormat.PNG, 100, png);
            image = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        }
        return toResult(send("sign", json("em", request.getEmail(), "an", request.getAuthorizationNumber(),
                "ext", request.getTracingNumber(), "img", image)));
    }

    private MobileResponse send(String operation, String body) {
        // With the debug flag set, both the outgoing body and the answer are logged in full.
        if (buildConfigDebug) {
            Log.d(TAG, "--> " + operation + " : " + body);
        }
        MobileResponse response = new MobileResponse();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(switchUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty(OPERATION_HEADER, operation);
            // The body is written and the stream closed before getResponseCode, which sends the
            // request and waits for the status.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Any status other than 200 takes the failure path below; for example, a 500 ends as
            // code -2 with the description "Sin comunicacion con el switch: HTTP 500".
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads until read returns -1 at the end of the stream, so the whole reply is
                // gathered before it is decoded as UTF-8 and parsed.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                response.fromJSON(text.toString("UTF-8"));
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, operation + " : " + e);
            response.setResponseCode(BROKEN_TRANSACTION);
            response.setDescription("Sin comunicacion con el switch: " + e.getMessage());
        }
        if (buildConfigDebug) {
            Log.d(TAG, "<-- " + operation + " : " + response.toJSON());
        }
        return response;
    }

    /** The preference as saved; a bare "host:port" is taken as plain HTTP. */
    private String switchUrl() {
        String url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(AppPreferences.PREFS_TARGET, AppPreferences.PREFS_DEF_VALUE_TARGET);
        return url.contains("://") ? url : "http://" + url;
    }

    /**
     * Arguments alternate key, value, key, value. Any exception while filling the object,
     * including an odd count that leaves the last key without a value, is rethrown as a
     * RuntimeException.
     */
    private static String json(String... keysAndValues) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                jsonObject.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (Exception e) {
            throw new RuntimeException("No fue posible construir el mensaje");
        }
        return jsonObject.toString();
    }

    /**
     * Only the code, description and authorization number are copied and the rest of the answer is
     * dropped, so a -2 from send reaches the caller unchanged.
     */
    private static TransactionDataResult toResult(MobileResponse response) {
        TransactionDataResult result = new TransactionDataResult();
        result.setResponseCode(response.getResponseCode());
        result.setResponseCodeDescription(response.getDescription());
        result.setAuthorizationNumber(response.getAuthorizationNumber());
        return result;
    }
}
