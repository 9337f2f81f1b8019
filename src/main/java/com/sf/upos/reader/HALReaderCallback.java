/*
 * Defines the calls a card reader makes back to its client: reader status, swiped card data,
 * broken and finished transactions, key initialization results and connection test results.
 */
package com.sf.upos.reader;

import java.util.Map;

/**
 * Callback interface.
 */
public interface HALReaderCallback {

	
	public void onStatusReader(StatusReader status);

	public void onSwipedCard(TransactionData transactionData);
	
	public TransactionDataResult onBrokenTransaction(String cardPan);

	public void onFinishedTransaction(TransactionDataResult trResult);

	public void onFinishedInit(Map<String, String> keysKSNValue);

	public void onTestResult(boolean isConnected);
}
