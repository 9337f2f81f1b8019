/*
 * Settings screen for the user name, server host and port, and card reader type. On creation it
 * splits the stored target URL into host and port, fills the text fields, and loads the reader
 * spinner from readers_array, selecting the stored reader. save rebuilds the URL from the fields
 * with a fixed scheme and path, commits all three values and closes; cancel closes without
 * writing. The reader field holds the stored value at first and is then overwritten by each
 * spinner selection.
 */
package com.beltara.mpos;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

public class Preferences extends Activity {

	private final static String TAG = Preferences.class.getSimpleName();
	
	private EditText etUser;
	private EditText etIP;
    private EditText etPort;
	
	private Spinner spReader;

	private String ip;
    private String port;
	private String reader;
	
	private SharedPreferences prefs;

	@Override 
	public void onCreate(Bundle icicle) {
		Log.d(TAG, "== onCreate() ==");
		
		super.onCreate(icicle);
		
		setContentView(R.layout.preferences);

		setControls();
		
		setupControls();
	}

	private void setControls() {
		Log.d(TAG, "== setControls() ==");
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		spReader = (Spinner) findViewById(R.id.spReader);
		etUser = (EditText) findViewById(R.id.etUser);
		etIP = (EditText) findViewById(R.id.etTarget);
        etPort = (EditText) findViewById(R.id.etPort);
	}

	private void setupControls() {
		Log.d(TAG, "== setupControls() ==");
		
		// This must run before setupEtTarget and setupEtPort, which read ip and port; if parsing
		// fails, both stay null and the fields show empty.
		loadIPAndPort();
		setupEtUser();
		setupEtTarget();
        setupEtPort();
		setupSpReader();
	}

	private void loadIPAndPort() {
		Log.d(TAG, "== loadIPAndPort() ==");
		
		if(prefs.contains(AppPreferences.PREFS_TARGET)) {
			try { 
		        String[] ipAndPort = getIPAndPortFromURL(prefs.getString(AppPreferences.PREFS_TARGET, ""));

		        ip = ipAndPort[0];
		        port = ipAndPort[1];
			} catch(Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	private void setupEtTarget() {
		Log.d(TAG, "== setupEtTarget() ==");
		
		etIP.setText(ip);
        etPort.setText(port);
	}

    private void setupEtPort() {
        Log.d(TAG, "== setupEtPort() ==");

        etPort.setText(port);
    }
	
	/**
	 * Returns the host and port found between "//", the first colon after it, and the next "/". If
	 * any marker is missing, an index becomes -1 and substring throws; loadIPAndPort catches that.
	 */
	private String[] getIPAndPortFromURL(String url) {
	    Log.d(TAG, "== getIPAndPortFromURL() ==");
	    Log.d(TAG, "url --> " + url);

	    String[] result = { "", "" };
	    
	    int indexDoubleSlash = url.indexOf("//");
	    int indexColon = url.substring(indexDoubleSlash).indexOf(":");
	    // indexColon is relative to the "//" position and indexSlash is relative to the colon,
	    // which is why both are added back onto indexDoubleSlash.
	    int indexSlash = url.substring(indexDoubleSlash + indexColon).indexOf("/");
	    
	    result[0] = url.substring(indexDoubleSlash + 2, indexDoubleSlash + indexColon);
	    result[1] = url.substring(indexDoubleSlash + indexColon + 1, indexDoubleSlash + indexColon + indexSlash);

	    return result;
	}

	private void setupEtUser() {
		Log.d(TAG, "== setupEtUser() ==");
		
		if(prefs.contains(AppPreferences.PREFS_USER))
			etUser.setText(prefs.getString(AppPreferences.PREFS_USER, ""));
	}
	
	private void setupSpReader() {
		Log.d(TAG, "== setupSpReader() ==");

		setupSpReaderAdapter();
		setupSpReaderListener();
		setValueToSpReader();
	}

	private void setValueToSpReader() {
		Log.d(TAG, "== setValueToSpReader() ==");
		
		// isReaderValueEmpty also loads the stored reader into the field as a side effect, and
		// getPosition below depends on that, so the call order matters.
		if(!isReaderValueEmpty()) {
			ArrayAdapter adapter = (ArrayAdapter) spReader.getAdapter();
			int position = adapter.getPosition(reader);
			spReader.setSelection(position);
		}
	}

	/**
	 * Returns false when the key is absent; it returns true only for a stored empty string.
	 */
	private boolean isReaderValueEmpty() {
		Log.d(TAG, "== isReaderValueEmpty() ==");
		
		boolean isReaderValueEmpty = false;
		
		if(prefs.contains(AppPreferences.PREFS_READER)) {
			reader = prefs.getString(AppPreferences.PREFS_READER, "");
			Log.d(TAG, "   reader --> " + reader);
			isReaderValueEmpty = "".equals(reader);
		}
		return isReaderValueEmpty;
	}

	private void setupSpReaderListener() {
		Log.d(TAG, "== setupSpReaderListener() ==");
		
		spReader.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The spinner also reports its initial selection this way, so reader always ends
				// up matching the visible item, which is what save writes.
				reader = parent.getItemAtPosition(pos).toString();

				Log.d(TAG, "== spReader.onItemSelected() ==");
				Log.d(TAG, "   reader --> " + reader);
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	private void setupSpReaderAdapter() {
		Log.d(TAG, "== setupSpReaderAdapter() ==");
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, 
				R.array.readers_array, 
				android.R.layout.simple_spinner_item);
		
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	    spReader.setAdapter(adapter);
	}
	
	private void exit() {
		Log.d(TAG, "== exit() ==");

		finish();
	}
	
	public void save(View v) {
		Log.d(TAG, "== save() ==");

        String url = "http://" + etIP.getText().toString() + ":" + etPort.getText().toString() + "/ExpandITGW/WebMessageProcessor?wsdl";
		
		// The three commits are separate synchronous writes, and all of them finish before the
		// screen closes.
		prefs.edit().putString(AppPreferences.PREFS_USER, etUser.getText().toString()).commit();
		prefs.edit().putString(AppPreferences.PREFS_TARGET, url).commit();
		prefs.edit().putString(AppPreferences.PREFS_READER, reader).commit();
		
		exit();
	}
	
	public void cancel(View v) {
		Log.d(TAG, "== cancel() ==");

		exit();
	}
	
}
