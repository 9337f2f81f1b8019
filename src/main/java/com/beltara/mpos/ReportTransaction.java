/*
 * General report screen: it preselects all transaction types, leaves the type spinner enabled and
 * shows the picked transaction through the base report.
 */
package com.beltara.mpos;

import android.util.Log;

import com.beltara.utils.Constants;

import ralmelin.mobile.messaging.AuthDetail;

public class ReportTransaction extends Report implements ReportTransactionsFragment.ReportTransactionListener {
    private static final String TAG = ReportTransaction.class.getSimpleName();

	@Override
	public void onTransactionSelected(AuthDetail authorizationNumber) {
        Log.d(TAG, "== onTransactionSelected() ==");
        Log.d(TAG, " click on authorization number -->" + authorizationNumber.getAuthorizationNumber());
        showTransaction(authorizationNumber);
	}

	@Override
	public ReportTransactionsFragment.TransactionTypeEnum getPreferedTransactionType() {
		return ReportTransactionsFragment.TransactionTypeEnum.Todas;
	}

	@Override
	public boolean enabledGUIFilter() {
		return true;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

    @Override
	protected String getLabelPositiveButton(int isSigned) {
        Log.d(TAG, "== getLabelPositiveButton() ==");
        Log.d(TAG, "   isSigned --> " + isSigned);
        // Only 0 counts as unsigned: 0 gives the sign label, while 1 or any other value gives the
        // resend label.
        return (isSigned == 0) ? Constants.MSG_LABEL_SIGN : Constants.MSG_LABEL_RESEND;
	}
}
