/*
 * Report screen that lists cancellations with the type filter locked, and lets the user send a
 * cancellation for the transaction they pick. Selecting a row stores it in selectedTransaction and
 * shows it. The dialog's positive button then runs CancelationTask. That task shows a blocking
 * progress dialog and builds a request from the stored transaction, the locator's coordinates and
 * the user preferences. It sends the request through the reader's switch connector off the UI
 * thread and shows the response description when the code is not RESULT_OK. A transaction must be
 * selected before the cancel button is pressed, because the request reads selectedTransaction.
 */
package com.beltara.mpos;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.beltara.utils.Constants;
import com.sf.connectors.ISwitchConnector;
import com.sf.upos.reader.GenericReader;
import com.sf.upos.reader.IHALReader;
import com.sf.upos.reader.ReaderMngr;
import com.sf.upos.reader.TransactionDataRequest;
import com.sf.upos.reader.TransactionDataResult;
import com.sf.upos.reader.infinite.InfiniteReaderImpl;

import ralmelin.mobile.messaging.AuthDetail;

public class ReportCancelation extends Report implements ReportTransactionsFragment.ReportTransactionListener {
    private static final String TAG = ReportCancelation.class.getSimpleName();
    /**
     * Created in onCreate and only read when the request is built, so the coordinates sent are
     * whatever the locator holds at that moment.
     */
    private GPSLocator gpsLocator;
    /**
     * Null until the first row is picked; the background request dereferences it.
     */
    private AuthDetail selectedTransaction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setControls must run first, because setupControls uses the locator it creates.
		setControls(); 
		setupControls();
	}

	private void setControls() {
        Log.d(TAG, "== setControls() ==");
        gpsLocator = new GPSLocator();
	}
	
	private void setupControls() {
        Log.d(TAG, "== setupControls() ==");
        gpsLocator.writeSignalGPS(this);
	}

	@Override
	public void onTransactionSelected(AuthDetail authorizationNumber) {
        Log.d(TAG, "== onTransactionSelected() ==");
        Log.d(TAG, " click on authorization number -->" + authorizationNumber.getAuthorizationNumber());
        // Kept so the cancellation task can read it after the dialog's button is pressed.
        this.selectedTransaction = authorizationNumber;
        showTransaction(authorizationNumber);
	}

	@Override
	public ReportTransactionsFragment.TransactionTypeEnum getPreferedTransactionType() {
		return ReportTransactionsFragment.TransactionTypeEnum.Cancelaciones;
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
        // The signature flag is ignored; this screen always offers the cancel label.
        return Constants.MSG_LABEL_DO_CANCEL;
	}
	
	@Override
	protected DialogInterface.OnClickListener buildPositiveButtonOnClickListener() {
        Log.d(TAG, "== buildPositiveButtonOnClickListener() ==");
        return new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
                // The task is started before the dialog is dismissed, and its own progress dialog
                // then covers the screen until the result arrives.
                new CancelationTask().execute();
                dialog.dismiss();
    	    }
    	};
	}
	
    private class CancelationTask extends AsyncTask<Void, Void, TransactionDataResult> {
    	ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "== CancelationTask.onPreExecute() ==");
            showDialog();
        }
        
		@Override
		protected TransactionDataResult doInBackground(Void... params) {
            Log.d(TAG, "== CancelationTask.doInBackground() ==");
			// Runs on the background thread, so building the request, reading the GPS values and
			// calling the connector all happen off the UI thread.
			TransactionDataRequest request = buildTransactionDataRequest();
            return getSwitchConnector().doCancelation(request);
		}

		@Override
		protected void onPostExecute(TransactionDataResult result) {
            Log.d(TAG, "== CancelationTask.onPostExecute() ==");
            // The result is handled before the progress dialog is dismissed.
            processResult(result);
			hideDialog();
		}

        private void showDialog() {
            Log.d(TAG, "== CancelationTask.showDialog() ==");
            progressDialog = new ProgressDialog(ReportCancelation.this);
            progressDialog.setMessage(Constants.MSG_SENDING_CANCELATION);
            // Not cancelable, so the user cannot dismiss it while the cancellation is in progress.
            progressDialog.setCancelable(false);
            progressDialog.show();
		}

		private void hideDialog() {
            Log.d(TAG, "== CancelationTask.hideDialog() ==");
			// Dismisses only when the dialog is still showing.
			if (progressDialog.isShowing()) {
			    progressDialog.dismiss();
			}
		}    	

		private TransactionDataRequest buildTransactionDataRequest() {
            Log.d(TAG, "== CancelationTask.buildTransactionDataRequest() ==");
            // The context is set before the AppPreferences getters below are called.
            loadContextInAppPreferences();
            TransactionDataRequest req = new TransactionDataRequest();

			req.setUser(AppPreferences.getUser());
			// Each cancellation request gets a fresh transaction ID from the preferences.
			req.setTransactionID(AppPreferences.getNewTransactionID());
			
			req.setAuthorizationNumber(selectedTransaction.getAuthorizationNumber());
			// The amount is sent as Double.toString text, so 150 becomes "150.0" and 12.5 becomes
			// "12.5".
			req.setAmount(Double.toString(selectedTransaction.getAuthorizationAmount()));
			// The RRC extension of the picked transaction is sent as the tracing number.
			req.setTracingNumber(selectedTransaction.getAuthorizationRRCExt());
			
			req.setLatitud(gpsLocator.getLatitud());
			req.setLongitud(gpsLocator.getLongitud());
			req.setCurrencyCode(Constants.SUPPORTED_CURRENCY_CODE);
			return req;
		}

		private void loadContextInAppPreferences() {
            Log.d(TAG, "== CancelationTask.loadContextInAppPreferences() ==");
			AppPreferences.setContext(ReportCancelation.this);
		}

		private ISwitchConnector getSwitchConnector() {
            Log.d(TAG, "== CancelationTask.getSwitchConnector() ==");
            // The reader is looked up by hardware name and cast to GenericReader, which throws
            // ClassCastException for a reader of another class. Its connector is given this
            // activity as context before it is returned.
            IHALReader reader = ReaderMngr.getReader(InfiniteReaderImpl.HARDWARE_NAME);
            ((GenericReader)reader).getSwitchConnector().setContext(ReportCancelation.this);
			return ((GenericReader)reader).getSwitchConnector();
		}

		private void processResult(TransactionDataResult result) {
            Log.d(TAG, "== CancelationTask.processResult() ==");
			// Success is Constants.RESULT_OK, as for the report query.
			if (result.getResponseCode() == Constants.RESULT_OK) { 
                processResultOK(result); 
            }
			else {
                // For any other response code, the response description is shown as the error
                // text.
                UiHelper.showMessageError(ReportCancelation.this, result.getResponseCodeDescription()); 
            }
		}

		private void processResultOK(@SuppressWarnings("unused") TransactionDataResult result) {
            Log.d(TAG, "== CancelationTask.processResultOK() ==");
            Log.i(TAG,"result ok, pending for implement");
		}
    }//AsynTask
}
