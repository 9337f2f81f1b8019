/*
 * Report screen fixed to refunds: it preselects Devoluciones, locks the type filter, shows the
 * picked transaction through the base report and always labels the positive button for a refund.
 */
package com.beltara.mpos;

import android.util.Log;

import com.beltara.utils.Constants;

import ralmelin.mobile.messaging.AuthDetail;

public class ReportDevolution extends Report implements ReportTransactionsFragment.ReportTransactionListener {
    private static final String TAG = ReportDevolution.class.getSimpleName();

	@Override
	public void onTransactionSelected(AuthDetail authorizationNumber) {
        Log.d(TAG, "== onTransactionSelected() ==");
        Log.d(TAG, " click on authorization number -->" + authorizationNumber.getAuthorizationNumber());
        showTransaction(authorizationNumber);
	}

	@Override
	public ReportTransactionsFragment.TransactionTypeEnum getPreferedTransactionType() {
		return ReportTransactionsFragment.TransactionTypeEnum.Devoluciones;
	}

	@Override
	public boolean enabledGUIFilter() {
		return false;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

    @Override
	protected String getLabelPositiveButton(int isSigned) {
        Log.d(TAG, "== getLabelPositiveButton() ==");
        // isSigned is ignored here, unlike in the general transaction report.
        return Constants.MSG_LABEL_DO_REFUND;
	}
}
