/*
 * Amount-entry screen built from fragments, with the activity acting as a relay between them. Key,
 * delete and clear events from the keyboard fragment are passed to the coin fragment; the coin
 * fragment reports its running total back through onTotalAmountChange, which formats it into
 * tvAmount. The header's back button finishes the screen, and reader status updates are only
 * logged.
 */
package com.beltara.mpos;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import java.text.DecimalFormat;

public class Multimonedas extends FragmentActivity
		implements KeyboardFragment.KeyboardListener, FragmentHeader.HeaderListener, FragmentCoin.CoinListener  {

	private final static String TAG = Multimonedas.class.getSimpleName();
	
	private FragmentCoin coins;
    private TextView tvAmount;
    private DecimalFormat formatter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "== onCreate() ==");
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.multimonedas);
		setControls();
	}

	private void setControls() {
		Log.d(TAG, "== setControls() ==");
		
		// Looked up by id from the inflated layout; if the fragment were missing, coins would be
		// null and the delete and clear handlers would throw.
		coins = (FragmentCoin) getSupportFragmentManager().findFragmentById(R.id.fraCoins);
        tvAmount = (TextView) findViewById(R.id.tvAmount);
        // In a locale with comma grouping and point decimals, 1234.5 is shown as "$ 1,234.50"; the
        // quotes make "$" a literal rather than a currency sign.
        formatter = new DecimalFormat("'$' #,##0.00");
	}

	@Override
	public void onKeyPressed(String keyValue) {
		Log.d(TAG, "== onKeyPressed() ==");

		// Any exception from the coin fragment is logged and dropped, so a rejected key leaves the
		// displayed total as it was.
		try {
		    coins.keyPressed(keyValue);
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}
	}

	@Override
	public void onDeleteKeyPressed() {
		Log.d(TAG, "== onDeleteKeyPressed() ==");
		coins.deleteKeyPressed();
	}

	@Override
	public void onClearKeyPressed() {
		Log.d(TAG, "== onClearKeyPressed() ==");
		coins.clearKeyPressed();
	}

	@Override
	public void onClickBackButton() {
		Log.d(TAG, "== back() ==");
		finish();
	}

	@Override
	public void onStatusReaderUpdated(final boolean	isReaderConnected) {
		Log.d(TAG, "== onStatusReaderUpdated() ==");
	}

	@Override
	public void onTotalAmountChange(Double total) {
		Log.d(TAG, "== onTotalAmountChange() ==");
		Log.d(TAG, "total --> " + total);

		tvAmount.setText(formatter.format(total));
	}
	
}
