/*
 * Secondary menu offering back, settings and the transaction report. Each handler starts the next
 * screen and then finishes this one, so this menu is never left on the back stack.
 */
package com.beltara.mpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class Others extends Activity {

	private final static String TAG = Others.class.getSimpleName();
	
	@Override 
	public void onCreate(Bundle icicle) {
		Log.d(TAG, "== onCreate() ==");
		
		super.onCreate(icicle);
		setContentView(R.layout.dlg_others);
	}
	
	public void back(View v) {
		Log.d(TAG, "== back() ==");
		// Back opens a MainActivity explicitly instead of just finishing, so the menu is reached
		// through a new start.
		Intent i = new Intent(this, MainActivity.class);
		
		startActivity(i);
		finish();
	}

	public void settings(View v) {
		Log.d(TAG, "== settings() ==");
		Intent i = new Intent(this, Preferences.class);
		
		startActivity(i);
		finish();
	}

	public void reportTransactions(View v) {
		Log.d(TAG, "== reportTransactions() ==");
		Intent i = new Intent(this, ReportTransaction.class);
		
		startActivity(i);
		finish();
	}
}
