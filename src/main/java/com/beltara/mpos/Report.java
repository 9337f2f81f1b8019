/*
 * An abstract activity base for report screens that shows a transaction's details in a dialog. It
 * uses a default transaction report layout unless a subclass overrides getLayoutResID, and it
 * offers a back action to the main activity. Subclasses supply the log tag and the positive-button
 * label, and may replace the positive-button listener. showTransaction posts to the UI thread,
 * which inflates the dialog view, fills it from the AuthDetail, and wraps it in an alert with that
 * positive button and a close button.
 */
package com.beltara.mpos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.beltara.utils.Constants;

import java.text.SimpleDateFormat;

import ralmelin.mobile.messaging.AuthDetail;

public abstract class Report extends FragmentActivity {

	/**
	 * Receives the int from the shown AuthDetail's getIsSigned, so the label can differ per
	 * transaction.
	 */
	protected abstract String getLabelPositiveButton(int isSign);
	protected abstract String getTag();
	
	/**
	 * The content view is set after super.onCreate, and its resource comes from the overridable
	 * getLayoutResID.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(getTag(), "== onCreate() ==");
		
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResID());
    }

	protected int getLayoutResID() {
		Log.d(getTag(), "== getLayoutResID() ==");
		Log.i(getTag(), "using default view");
		return R.layout.report_transactions;
	}
	
	/**
	 * After starting MainActivity, this activity is finished so it is not left underneath it.
	 */
	public void back(View v) {
		Log.d(getTag(), "== back() ==");
		Intent main = new Intent(this, MainActivity.class);
		startActivity(main);
		finish();
	}
	

	/**
	 * The default only dismisses the dialog, so the positive button behaves like Close unless a
	 * subclass overrides this.
	 */
	protected DialogInterface.OnClickListener buildPositiveButtonOnClickListener() {
		Log.d(getTag(), "== buildPositiveButtonOnClickListener() ==");
		Log.i(getTag(), "   default implementation");
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
	}
	

	/**
	 * Callers need not be on the UI thread; the dialog is built and shown inside the posted
	 * Runnable.
	 */
	protected void showTransaction(final AuthDetail authDetail)  {
		Log.d(getTag(), "== showTransaction() ==");
		
    	runOnUiThread(new Runnable() {
    		public void run() {
    			Dialog dialog = buildTransactionInfoDialog(authDetail);
    			dialog.show();
    		}
    	});

		
	}
	

	private Dialog buildTransactionInfoDialog(final AuthDetail authDetail) {
		Log.d(getTag(), "== buildTransactionInfoDialog() ==");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Constants.MSG_TITLE_TRANSACTION_INFO);
		
		View dialogView = buildPopulatedDialog(authDetail);
		builder.setView(dialogView);
		
		builder.setPositiveButton(getLabelPositiveButton(authDetail.getIsSigned()), buildPositiveButtonOnClickListener());
		
		builder.setNegativeButton(Constants.MSG_LABEL_CLOSE, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	private View buildPopulatedDialog(AuthDetail authDetail) {
		Log.d(getTag(), "== buildPopulatedDialog() ==");
		// Inflated with no parent because the dialog, not this activity's layout, hosts the view.
		View viewDialog = getLayoutInflater().inflate(R.layout.dlg_info_transaction, null);
		setInfoTransactionValues(viewDialog, authDetail);
		return viewDialog;
	}

	/**
	 * The date pattern gives day, short month name, four-digit year, then hours (00-23) and
	 * minutes with no separator, in the default locale and time zone. The amount is shown with
	 * Double.toString, so 12.5 appears as "12.5", not "12.50".
	 */
	private void setInfoTransactionValues(View view, AuthDetail authDetail) {
		Log.d(getTag(), "== setInfoTransactionValues() ==");
	    String transactionDate = new SimpleDateFormat("dd MMM yyyy HHmm").format(authDetail.getDateTransaction());
	    ((TextView) view.findViewById(R.id.tvTransactionDate)).setText(transactionDate);
	    ((TextView) view.findViewById(R.id.tvStatus)).setText(authDetail.getStatusDescription());
	    ((TextView) view.findViewById(R.id.tvTransactionType)).setText(authDetail.getType());
	    ((TextView) view.findViewById(R.id.tvAuthorizationNumber)).setText(authDetail.getAuthorizationNumber());
	    ((TextView) view.findViewById(R.id.tvCardNumber)).setText(authDetail.getCardNumber());
	    ((TextView) view.findViewById(R.id.tvAmount)).setText(Double.toString(authDetail.getAuthorizationAmount()));
	}
}
