/*
 * Defines what a card reader implementation offers: a status query, starting a transaction, key
 * initialization and a connection test. Most of these take an Activity, a timeout or request data,
 * and a HALReaderCallback.
 */
package com.sf.upos.reader;

import android.app.Activity;

import java.util.Map;

/**
 * HAL interface.
 */
public interface IHALReader {

    public void getStatusReader(Activity activity, int timeout, HALReaderCallback callback);

    public void setBuildConfigDebug(boolean isDebug);

    public void startTransaction(Activity activity, TransactionDataRequest transactionDataRequest, int timeout, HALReaderCallback callback);

    public String getHardwareName();

    public String keysinitialize(Activity activity, TransactionDataRequest transactionDataRequest, Map<String, String> keysKSN, HALReaderCallback callback);

    /**
     * Método para excutar teste de reconhecimento de dispositivo.
     */
    public boolean test(Activity activity, int timeout, HALReaderCallback callback);

}
