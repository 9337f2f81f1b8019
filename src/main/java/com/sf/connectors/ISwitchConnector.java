/*
 * Defines what the readers and screens ask of the switch. Card operations answer with a
 * MobileResponse; report, cancellation, registration and signature answer with a
 * TransactionDataResult.
 */
package com.sf.connectors;

import android.app.Activity;
import android.graphics.Bitmap;

import com.sf.upos.reader.TransactionData;
import com.sf.upos.reader.TransactionDataRequest;
import com.sf.upos.reader.TransactionDataResult;

import ralmelin.mobile.messaging.MobileResponse;

/**
 * The payment switch, as the app reaches it. Response code 0 is success for every operation; an
 * operation that cannot reach the switch ends with -2, a broken transaction.
 */
public interface ISwitchConnector {

    /**
     * The context whose preferences name the switch; set before each operation.
     */
    void setContext(Activity activity);

    /**
     * Takes the card data a reader has gathered into TransactionData.
     */
    MobileResponse doPurchase(TransactionData transactionData);

    MobileResponse doCheckin(TransactionData transactionData);

    /**
     * On success the description holds the AuthDetailList JSON of the user's transactions.
     */
    TransactionDataResult getReportTransaction(TransactionDataRequest request);

    /**
     * HttpSwitchConnector identifies the sale by the request's transaction ID and its
     * authorization and tracing numbers.
     */
    TransactionDataResult doCancelation(TransactionDataRequest request);

    TransactionDataResult register(TransactionDataRequest request);

    /**
     * The signature may be null when nothing was drawn.
     */
    TransactionDataResult signTransaction(Bitmap signature, TransactionDataRequest request);
}
