/*
 * Drives a test screen for a card reader: five spinners pick the user, device, card mode, scenario
 * and run type, an amount field supplies the charge, and two buttons either load EMV parameters
 * into an audio reader or start a transaction. The spinner listeners write their choices into
 * static strings, and startTransaction reads those strings to pick a reader and fill a
 * TransactionDataRequest. The reader reports back through the HALReaderCallback methods, which
 * write to a coloured log view and show a result dialog. Parameter loading runs on a worker thread
 * behind a modal progress dialog, while transactions are handed straight to the chosen reader.
 */
package com.beltara.mpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.datecs.audioreader.AudioReader;
import com.datecs.audioreader.AudioReaderManager;
import com.datecs.audioreaderemv.backend.EMVProcessor;
import com.datecs.audioreaderemv.backend.EMVProcessorHelper;
import com.datecs.audioreaderemv.tlv.BerTlv;
import com.datecs.audioreaderemv.tlv.Tag;
import com.datecs.audioreaderemv.util.HexUtil;
import com.datecs.audioreaderemv.util.StringUtils;
import com.beltara.mpos.actions.Action;
import com.beltara.mpos.actions.Actions;
import com.beltara.utils.Constants;
import com.sf.connectors.ConnectorMngr;
import com.sf.upos.reader.HALReaderCallback;
import com.sf.upos.reader.IHALReader;
import com.sf.upos.reader.ReaderMngr;
import com.sf.upos.reader.StatusReader;
import com.sf.upos.reader.TransactionData;
import com.sf.upos.reader.TransactionDataRequest;
import com.sf.upos.reader.TransactionDataResult;
import com.sf.upos.reader.idtech.IDTechReaderImpl;
import com.sf.upos.reader.infinite.InfiniteReaderImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

/**
 * Acts as both the screen and the HALReaderCallback passed to the readers, so reader events land
 * in the methods at the end of this class.
 */
public class Legacy extends Activity implements  HALReaderCallback {

	private static final String 	TAG                        	=  Legacy.class.getSimpleName();
	/**
	 * Passed unchanged as the card wait argument of IHALReader.startTransaction.
	 */
	private static final int    	WAIT_CARD_TIME             	=  10000;

	/**
	 * Indexes of the two ViewSwitcher children: 0 holds the transaction log and 1 holds the
	 * receipt.
	 */
	private static final int    	DISPLAY_CHILD_LOG          	=  0;
	private static final int    	DISPLAY_CHILD_RECEIPT      	=  1;
	/**
	 * Preference key for the last transaction number issued by getTransactionSequence.
	 */
	private static final String 	PREF_TRANSACTION_SEQUENCE  	= "transaction_sequence";

	private Spinner spUsuario, spDispositivo, spTarjeta, spEscenario, spTipo ;
	/**
	 * Selections shared between the spinner listeners, which write them, and startTransaction,
	 * which reads them; each stays empty until its spinner reports a selection.
	 */
	public static String USER = "";
	public static String DISPOSITIVO = "";
	public static String TARJETA = "";
	public static String ESCENARIO = "";
	public static String TIPO = "";

	private EditText			mAmountView;
	private ScrollView 			mRcpScrollView;
	private ScrollView 			mLogScrollView;
	private TextView           	mLogView;
	private TextView           	mLogTitleView;
	private TextView           	mReceiptView;
	private TextView           	mStatusView;
	private ViewSwitcher 		mContentSwitcher;
	private SharedPreferences  	prefs;
	private GPSLocator gpsLocator;

	private ArrayAdapter adapterUsuario, adapterDispositivo, adapterTarjeta, adapterEscenario, adapterTipo;

	//====================================================================================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "== onCreate() ==");
		super.onCreate(savedInstanceState);

		// setContentView must run before setControls, because every findViewById call there needs
		// the inflated layout.
		setContentView(R.layout.activity_main);

		setTitle(getString(R.string.app_name) + " v" + getVersionName() + ", SDK v2.29.136");

		// The order matters: prefs and gpsLocator are created first, views are bound next, and
		// adapters and listeners are attached only after the fields they use are set.
		initVariables();
		setControls();
		setUpUI();
		setListeners();
	}

	//====================================================================================================================================================
	private void initVariables() {
		Log.d(TAG, "== initVariables() ==") ;

		gpsLocator = new GPSLocator();
		prefs      = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		setDebugOptions();
	}

	//====================================================================================================================================================
	private void setUpUI() {
		Log.d(TAG, "== setUpUI() ==") ;

		// Default amount, which already passes the parseDouble check in the start button.
		mAmountView.setText("1.00");

		// Each spinner gets its items from a string-array resource, and the selected item's text
		// becomes the value of the matching static field.
		adapterUsuario 		= ArrayAdapter.createFromResource(this, R.array.usuarios, android.R.layout.simple_spinner_item);
		adapterDispositivo 	= ArrayAdapter.createFromResource(this, R.array.dispositivos, android.R.layout.simple_spinner_item);
		adapterTarjeta 		= ArrayAdapter.createFromResource(this, R.array.tarjeta, android.R.layout.simple_spinner_item);
		adapterEscenario 	= ArrayAdapter.createFromResource(this, R.array.escenario, android.R.layout.simple_spinner_item);
		adapterTipo 		= ArrayAdapter.createFromResource(this, R.array.tipo, android.R.layout.simple_spinner_item);

		adapterUsuario.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapterDispositivo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapterTarjeta.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapterEscenario.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapterTipo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spUsuario.setAdapter(adapterUsuario);
		spDispositivo.setAdapter(adapterDispositivo);
		spTarjeta.setAdapter(adapterTarjeta);
		spEscenario.setAdapter(adapterEscenario);
		spTipo.setAdapter(adapterTipo);


		// Only the log scrolls sideways; the receipt wraps. Both views stay long-clickable so the
		// listeners in setListeners can switch between them.
		mLogScrollView.setHorizontalScrollBarEnabled(true);
		mRcpScrollView.setHorizontalScrollBarEnabled(false);
		mLogView.setClickable(false);
		mLogView.setFocusable(false);
		mLogView.setFocusableInTouchMode(false);
		mLogView.setHorizontallyScrolling(true);
		mLogView.setLongClickable(true);
		mReceiptView.setClickable(false);
		mReceiptView.setFocusable(false);
		mReceiptView.setFocusableInTouchMode(false);
		mReceiptView.setHorizontallyScrolling(false);
		mReceiptView.setLongClickable(true);
	}

	//====================================================================================================================================================
	private void setListeners() {
		Log.d(TAG, "== setListeners() ==") ;

		spUsuario.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Toast.makeText(parent.getContext(), "Has Seleccionado " + parent.getItemAtPosition(position).toString(), Toast.LENGTH_SHORT).show();
				// startTransaction compares this exact text, so for example the device entry must
				// contain "IDTECH" and the card entry must equal "SWIPE" for those branches to
				// run.
				USER = parent.getItemAtPosition(position).toString();
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		spDispositivo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Toast.makeText(parent.getContext(), "Has Seleccionado " + parent.getItemAtPosition(position).toString(), Toast.LENGTH_SHORT).show();
				DISPOSITIVO = parent.getItemAtPosition(position).toString();
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		spTarjeta.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Toast.makeText(parent.getContext(), "Has Seleccionado " + parent.getItemAtPosition(position).toString(), Toast.LENGTH_SHORT).show();
				TARJETA = parent.getItemAtPosition(position).toString();
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		spEscenario.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Toast.makeText(parent.getContext(), "Has Seleccionado " + parent.getItemAtPosition(position).toString(), Toast.LENGTH_SHORT).show();
				ESCENARIO = parent.getItemAtPosition(position).toString();
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		spTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Toast.makeText(parent.getContext(), "Has Seleccionado " + parent.getItemAtPosition(position).toString(), Toast.LENGTH_SHORT).show();
				TIPO = parent.getItemAtPosition(position).toString();
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});


		// A long press on either view switches to the other, so the user can flip between the log
		// and the receipt.
		mLogView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				showReceiptLog();
				return true;
			}
		});

		mReceiptView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				showTransactionLog();
				return true;
			}
		});

		findViewById(R.id.btn_load_config).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
            	loadConfiguration();
			}
		});

		findViewById(R.id.btn_start_transaction).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
            	// The amount is only checked to parse as a double; the original string is passed
            	// on unchanged. For example "1.50" passes, while "1,50" or an empty field shows
            	// the invalid-amount toast and stops.
            	String amount = mAmountView.getText().toString();
            	try {
            		Double.parseDouble(amount);
            	} catch(NumberFormatException e) {
    				Toast.makeText(getApplicationContext(), R.string.msg_invalid_amount, Toast.LENGTH_LONG).show();
            		return;
            	}

            	// Any exception from choosing the reader or building the request is caught here
            	// and written to the log in red with its full stack trace, so the screen keeps
            	// running.
            	try {
                	startTransaction(amount);
            	} catch(Exception ex) {
        			StringWriter sw = new StringWriter();
        			ex.printStackTrace(new PrintWriter(sw));
        			String stacktrace = sw.toString();
    				logError("CRITICAL ERROR: " + stacktrace + '\n');
            	}
			}
		});
	}

	//====================================================================================================================================================
	private void setControls() {
		Log.d(TAG, "== setControls() ==") ;
		mAmountView			= (EditText) findViewById(R.id.edit_amount);
		mContentSwitcher 	= (ViewSwitcher) findViewById(R.id.content_switcher);

		spUsuario 		= (Spinner) findViewById(R.id.spUsuario);
		spDispositivo 	= (Spinner) findViewById(R.id.spDispositivo);
		spTarjeta 		= (Spinner) findViewById(R.id.spTarjeta);
		spEscenario 	= (Spinner) findViewById(R.id.spEscenario);
		spTipo			= (Spinner) findViewById(R.id.spTipo);

		mLogScrollView 		= (ScrollView) findViewById(R.id.scroll_log);
		mRcpScrollView 		= (ScrollView) findViewById(R.id.scroll_receipt);
		mLogView 			= (TextView)   findViewById(R.id.txt_log);
		mLogTitleView 		= (TextView)   findViewById(R.id.txt_log_title);
		mReceiptView 		= (TextView)   findViewById(R.id.txt_receipt);
	}

	//====================================================================================================================================================
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu item ids equal the action ids set in onCreateOptionsMenu, so the lookup maps a tap
		// back to its action; the action always gets the Infinite reader, whatever the device
		// spinner says.
		Action action = Actions.getAction(item.getItemId());
		action.execute(this, ReaderMngr.getReader(InfiniteReaderImpl.HARDWARE_NAME));
		return super.onOptionsItemSelected(item);
	}

	//====================================================================================================================================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "== onCreateOptionsMenu() ==") ;

		// One menu item per registered action, in collection order, with the action's id as the
		// item id. Each action has debug mode switched on before it is shown.
		for (int i = 0; i < Actions.getCollection().size(); i++) {
			Action a = Actions.getCollection().valueAt(i);
			a.setBuildConfigDebug(true);

			MenuItem mi = menu.add(0, a.getID(), 0, a.getName());
			mi.setEnabled(true);
		}

		return super.onCreateOptionsMenu(menu);
	}

	//====================================================================================================================================================
	@Override
	protected void onPause() {
		Log.d(TAG, "== onPause() ==") ;
		super.onPause();
		// The locator is stopped on pause and restarted in onResume, so startTransaction reads the
		// coordinates that were collected while the screen was in front.
		gpsLocator.finish();
	}

	//====================================================================================================================================================
	@Override
	protected void onResume() {
		Log.d(TAG, "== onResume() ==") ;
		super.onResume();
		gpsLocator.writeSignalGPS(this);
	}

	//====================================================================================================================================================
	public String getVersionName() {
		// Returns null when the package lookup fails; the title in onCreate then shows "null"
		// after the "v".
		String s = null;
		try {
			PackageManager pm = getPackageManager();
			PackageInfo info  = pm.getPackageInfo(getPackageName(), 0);
			s = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		return s;
	}

	//====================================================================================================================================================
	private void resetLogView() {
		// Switches back to the log child and clears both texts so that each run starts with an
		// empty log and receipt.
		mContentSwitcher.setDisplayedChild(DISPLAY_CHILD_LOG);
		mLogView.setText("");
		mReceiptView.setText("");
		// The status view is not bound in setControls()
		if (mStatusView != null) {
			mStatusView.setVisibility(View.GONE);
		}
	}

	//====================================================================================================================================================
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
	}

	//====================================================================================================================================================
	private void logText(String text) {
		logText(text, false);
	}
	
	//====================================================================================================================================================
	private void logText(String text,  boolean bold) {
		// All log helpers append to mLogView through UiHelper and differ only in colour and
		// weight: black for text, gray for comments, bold red for errors and orange for warnings.
		UiHelper.appendColorText(mLogView, mLogScrollView, text, Color.BLACK, bold);
	}
	
	//====================================================================================================================================================
	private void logComment(String text) {
		UiHelper.appendColorText(mLogView, mLogScrollView, text, Color.GRAY, false);
	}
	
	//====================================================================================================================================================
	private void logError(String text) {
		UiHelper.appendColorText(mLogView, mLogScrollView, text, Color.RED, true);
	}
	 
	//====================================================================================================================================================
	private void logWarning(String text) {
		UiHelper.appendColorText(mLogView, mLogScrollView, text, Color.rgb(255, 127, 0), false);
	}

	//====================================================================================================================================================
	private void logData(String prefix, List<BerTlv> data) {
		// Walks a TLV list and writes one line per tag, with the tag shown as lowercase hex. A
		// constructed tag gets a "(C)" line and its children are logged two spaces deeper; if its
		// value cannot be parsed as a TLV list, the raw bytes are printed in hex on the same line.
		// A primitive tag is printed as "tag, value-hex".
		for (BerTlv tlv : data) {
			Tag tag = tlv.getTag();
			if (tag.isConstructed()) {
				String s = Integer.toHexString(tag.toIntValue()) + "(C): ";
				try {
					List<BerTlv> list = BerTlv.createList(tlv.getValue());
					logText(prefix + s + '\n');
					logData("  " + prefix, list);
				} catch (Exception ex) {
					logText(prefix + s + HexUtil.byteArrayToHexString(tlv.getValue()) + '\n');
				}
			} else {
				String s = Integer.toHexString(tag.toIntValue()) + ", " + tlv.getValueAsHexString();
				logText(prefix + s + '\n');
			}
		}
	}

	//====================================================================================================================================================
	private void logReceiptText(String text) {
		logReceiptText(text, false);
	}

	//====================================================================================================================================================
	private void logReceiptText(String text, boolean bold) {
		// No scroll view is passed, unlike the log helpers.
		UiHelper.appendColorText(mReceiptView, null, text, Color.BLACK, bold);
	}

	//====================================================================================================================================================
	
	private void logReceiptText(String text, String pattern, String value) {
		// A null text, pattern or value skips the line without any output.
		if (text == null) return;
		if (pattern == null) return;
		if (value == null) return;

		// Replaces the placeholder with the value padded on the left with spaces to the
		// placeholder's length, which keeps column alignment. For example, with pattern "####" and
		// value "5", "Total: ####" becomes "Total:    5".
		String s = text.replace(pattern, StringUtils.padLeft(value, pattern.length(), ' '));
		logReceiptText(s, false);
	}


	//====================================================================================================================================================
	private interface AudioReaderRunnable {
		/**
		 * Work run on the background thread by runAudioReaderTaskAync; any IOException it throws
		 * is caught and logged by the runner, which also closes the reader.
		 */
		void run(ProgressDialog progressDialog,AudioReader reader) throws IOException;
	}

	//====================================================================================================================================================
	private void setDialogText(final ProgressDialog dialog, final int resId) {
		// Posted to the UI thread because the caller runs on the worker thread started by
		// runAudioReaderTaskAync.
		runOnUiThread(new Runnable() {
			public void run() {
				dialog.setMessage(getString(resId));
			}
		});
	}

	//====================================================================================================================================================
	public void setStatusText(final int resId, final int color) {
		runOnUiThread(new Runnable() {
			public void run() {
				mStatusView.setVisibility(View.VISIBLE);
				mStatusView.setText(resId);
				mStatusView.setTextColor(color);
			}
		});
	}

	//====================================================================================================================================================
	private int getTransactionSequence() {
		// Increments the stored counter and wraps at one million, so the number always fits six
		// digits. For example, a stored 41 gives 42 (sent as "000042"), and a stored 999999 gives
		// 0 (sent as "000000"). commit() writes the new value before it is returned.
		int value = (prefs.getInt(PREF_TRANSACTION_SEQUENCE, 0) + 1) % 1000000;
		prefs.edit().putInt(PREF_TRANSACTION_SEQUENCE, value).commit();
		return value;
	}

	//====================================================================================================================================================
	private void showReceiptLog() {
		runOnUiThread(new Runnable() {
			public void run() {
				mContentSwitcher.setDisplayedChild(DISPLAY_CHILD_RECEIPT);
				mLogTitleView.setText(R.string.receipt_log);
			}
		});
	}

	//====================================================================================================================================================
	private void showTransactionLog() {
		runOnUiThread(new Runnable() {
			public void run() {
				mContentSwitcher.setDisplayedChild(DISPLAY_CHILD_LOG);
				mLogTitleView.setText(R.string.transaction_log);
			}
		});
	}

	//====================================================================================================================================================
	private void runAudioReaderTaskAync(final AudioReaderRunnable r) {
		// These steps run on the calling UI thread, before the worker starts.
		resetLogView();

		hideKeyboard();

		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Please, wait...");
		// The dialog cannot be cancelled and the key listener consumes every key, including Back,
		// so the user cannot dismiss it while the reader is busy; only the finally block below
		// closes it.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true;
			}
		});
		progressDialog.show();

		Thread t = new Thread(new Runnable() {
			public void run() {
				// Locking on the activity makes reader tasks run one at a time, so a second press
				// waits for the first task to finish instead of opening the reader twice.
				synchronized (Legacy.this) {
					AudioReader reader = null;
					try {
						logComment("# Start\n");
						reader = AudioReaderManager.getReader(Legacy.this);
						long startTime = System.currentTimeMillis();

						r.run(progressDialog, reader);

						long endTime = System.currentTimeMillis() - startTime;
						// Elapsed time is shown with one decimal and truncated rather than
						// rounded; for example 2345 ms gives "2.3s".
						logComment("# Finish for " + (endTime / 1000) + "." + ((endTime % 1000) / 100) + "s" + '\n');
					} catch (Exception ex) {
						ex.printStackTrace();
            			StringWriter sw = new StringWriter();
            			ex.printStackTrace(new PrintWriter(sw));
            			String stacktrace = sw.toString();
        				logError("CRITICAL ERROR: " + stacktrace + "\n");
					} finally {
						// The reader is closed and the dialog dismissed whether the task succeeds
						// or throws; reader stays null if getReader itself failed, so close is
						// skipped in that case.
						if (reader != null) reader.close();
						progressDialog.dismiss();
					}
				}
			}

		});
		t.start();
	}

	private void loadConfiguration() {
		Log.d(TAG, "== loadConfiguration() ==") ;
		runAudioReaderTaskAync(new AudioReaderRunnable() {
			public void run(ProgressDialog progressDialog, AudioReader reader) throws IOException {
				setDialogText(progressDialog, R.string.msg_please_wait);
				// The reader is powered on before EMVProcessor is built on it and powered off
				// after loading, inside the task the runner wraps.
				reader.powerOn();
				EMVProcessor emvProcessor = new EMVProcessor(reader);

				logText("Reset parameters\n", true);
				// Parameters are reset first; the reset response supplies maxSize, which bounds
				// the chunk size used in loadParameters below.
				EMVProcessor.ResetParametersResponse resetResponse = emvProcessor.resetParameters();
				logText("  Result: " + EMVProcessorHelper.getMessageResultDescription(resetResponse.result) + '\n');
				logText("  State: " + EMVProcessorHelper.getReaderStateDescription(resetResponse.state) + '\n');

				// The configuration is kept as a space-separated hex string. It is turned into
				// bytes, logged as a TLV tree for inspection, and then sent as is.
				byte[] configuration = HexUtil.hexStringToByteArray(com.sf.utils.StringUtils.EMV_CONFIGURATION, ' ');
				logText("Load parameters\n", true);
				logData("  ", BerTlv.createList(configuration));
				EMVProcessor.LoadParametersResponse loadResponse = emvProcessor.loadParameters(configuration, resetResponse.maxSize - 9);
				logText("  Result: " + EMVProcessorHelper.getMessageResultDescription(loadResponse.result) + '\n');
				logText("  State: " + EMVProcessorHelper.getReaderStateDescription(loadResponse.state) + '\n');
				logText("  Received: " + loadResponse.dataReceived + '\n');
				reader.powerOff();
			}
		});
	}

	private void startTransaction(final String amount) {
		Log.d(TAG, "== startTransaction() ==") ;
		resetLogView();

		IHALReader reader;
		// Picks the reader from the device spinner text: text containing "IDTECH" and "USB" gives
		// the IDTech USB reader, "IDTECH" without "USB" gives the IDTech audio reader, and
		// anything else, including an empty selection, gives the Infinite reader.
		if (DISPOSITIVO.contains("IDTECH"))
		{
			if (DISPOSITIVO.contains("USB"))
			{
				reader = ReaderMngr.getReader(IDTechReaderImpl.HARDWARE_NAME_USB);
			}
			else
			{
				reader = ReaderMngr.getReader(IDTechReaderImpl.HARDWARE_NAME_AUDIO);
			}
		} else {
			reader =  ReaderMngr.getReader(InfiniteReaderImpl.HARDWARE_NAME);
		}
			
		// When the manager returns no reader, nothing is sent and no callback will arrive.
		if (reader != null)
		{		    
		    TransactionDataRequest req = new TransactionDataRequest();
		    
		    // One specific user entry maps to a fixed user id; every other choice, including no
		    // selection, sends "demouser".
		    if (USER.equals("Tomas"))
		    {
		    	req.setUser("100200");
		    } else {
		        req.setUser("demouser");
		    }
		    
		    req.setLatitud(gpsLocator.getLatitud());
		    req.setLongitud(gpsLocator.getLongitud());
		    
		    // Each call uses up a sequence number, even if the reader later fails.
		    req.setTransactionID(StringUtils.padLeft(Integer.toString(getTransactionSequence()), 6, '0'));
		    req.setAmount(amount);
		    req.setFeeAmount("0.11");
		    req.setReference1("comision");
		    req.setReference2("descripcion");

			req.setRawXmlID(R.raw.idt_unimagcfg_default);

			// Chip reading is disabled only for the swipe choice; otherwise the request keeps its
			// default.
			if (TARJETA.equals("SWIPE"))
			{
				req.setIsChipReading(false);
			}


			// The selected scenario decides which service target is stored in preferences before
			// the reader is called; commit() writes it synchronously, so the value is in place
			// before the reader is started below.
			if (ESCENARIO.equals("PRUEBAS"))
			{
				prefs.edit().putString(AppPreferences.PREFS_TARGET, "http://203.0.113.10:20003/MTT/POSOnLineServices").commit();
				Log.i(TAG, "SwitchWebServicesURL : " + prefs.getString(AppPreferences.PREFS_TARGET, "vacia"));
			}
			else
			{
				prefs.edit().putString(AppPreferences.PREFS_TARGET, "https://pos.example:20025/MTT/POSOnLineServices").commit();
				Log.i(TAG, "SwitchWebServicesURL : " + prefs.getString(AppPreferences.PREFS_TARGET, "vacia"));
			}

			// The test choice runs the reader's self-test, whose outcome arrives in onTestResult;
			// any other choice starts a real transaction, whose outcome arrives in onSwipedCard or
			// onFinishedTransaction.
			if (TIPO.equals("TEST"))
			{
				reader.test(this,R.raw.idt_unimagcfg_default, this);
			}
			else
			{
				reader.startTransaction(this, req, WAIT_CARD_TIME, this);
			}

		     
		}
	}

	//====================================================================================================================================================
	private void setDebugOptions() {
		// Turns on debug mode in both the reader and connector managers; it is called once from
		// initVariables.
		ReaderMngr.setBuildConfigDebug(true);
		ConnectorMngr.setBuildConfigDebug(true);
	}
	
	//====================================================================================================================================================
	@Override
	public void onStatusReader(StatusReader status) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	//====================================================================================================================================================
	@Override
	public void onFinishedInit(Map<String, String> deviceInfo) {		
		throw new UnsupportedOperationException("Not supported yet.");
	}

	//====================================================================================================================================================
	@Override
	public void onSwipedCard(TransactionData td) {
		Log.d(TAG,  "== HALReaderCallback.onSwipedCard() ==");
		// Logs only the identification fields of a swiped card: transaction id, masked PAN, expiry
		// and amount.
		LogTransactionDataResult(td);
    }
	
	//====================================================================================================================================================
	@Override
	public void onTestResult(boolean resultOfTest) {
		Log.d(TAG,  "== HALReaderCallback.onTestResult() ==");
		Log.d(TAG,  "resultOfTest --> " + resultOfTest);
	}
	
	//====================================================================================================================================================
	@Override
	public TransactionDataResult onBrokenTransaction(String transactionID) {
		Log.d(TAG,  "== HALReaderCallback.onBrokenTransaction() ==");
		Log.d(TAG,  "<-- transactionID : " + transactionID);
		
		TransactionDataResult result = new TransactionDataResult();
		result.setResponseCodeDescription("Not Implemented by Client");
			
		return result;
	}

	//====================================================================================================================================================
	@Override
	public void onFinishedTransaction(final TransactionDataResult result) {
		Log.d(TAG,  "== HALReaderCallback.onFinishedTransaction() ==");
		// The log is written directly, but the dialog must be built on the UI thread, so it is
		// posted through runOnUiThread.
		LogTransactionDataResult(result);
		runOnUiThread(new Runnable() {
			public void run() {
				showTransactionDataResult(result);
			}	
		});
	}

	//====================================================================================================================================================
	private void LogTransactionDataResult(TransactionDataResult result) {	
		Log.d(TAG,  "== LogTransactionDataResult() ==") ;

		// A success logs the approval fields. Any other response code is logged as rejected, with
		// its code and description.
		if (result.getResponseCode() == Constants.RESULT_OK)
		{
			logComment("\n\nTransactionID : " + result.getTransactionID());
			logComment("\nPAN : " + result.getMaskedPAN());
			logComment("\nAmount : " + result.getAmount());
			logComment("\nAuthorizationNumber : " + result.getAuthorizationNumber());
			logComment("\nIssuer : " + result.getIssuerName());
			logComment("\nProduct : " + result.getProductName());
			logComment("\nType : " + result.getProductType());
			logComment("\nTraceNumber : " + result.getTracingNumber());	
		} else {
			logComment("\n\nTransacción Rechazada\n");
	 		logComment(" ErrorCode : " + result.getResponseCode());
	 		logComment("\n" + result.getResponseCodeDescription());
		}
	}
	
	//====================================================================================================================================================
	private void LogTransactionDataResult(TransactionData result) {	
		Log.d(TAG,  "== LogTransactionDataResult() ==") ;
		
		logComment("\n\nTransactionID : " + result.getTransactionID());
		logComment("\nPAN : " + result.getMaskedPAN());
		logComment("\nExp Date : " + result.getExpirationDate());
		logComment("\nAmount : " + result.getAmount());
	}

	//====================================================================================================================================================
	private void showTransactionDataResult(final TransactionDataResult result) {
		Log.d(TAG,  "== showTransactionDataResult() ==") ;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Constants.MSG_TRANSACTION_RESULT);
		builder.setMessage(serializeTDR(result));

		builder.setCancelable(false);
	    // The neutral button reads "Firmar Voucher" on success and the close label otherwise. The
	    // switch below decides what the press does.
	    builder.setNeutralButton((result.getResponseCode() == Constants.RESULT_OK) ? "Firmar Voucher" : Constants.MSG_LABEL_CLOSE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
            	dialog.cancel();
            	Log.d(TAG, "responseCode : " + result.getResponseCode());
            	
            	switch (result.getResponseCode())
            	{
            		// On success the sign action runs with the Infinite reader and this result.
            		case Constants.RESULT_OK:
            			Action action = Actions.getAction(Actions.OPT_SIGN);
            			action.execute(Legacy.this, ReaderMngr.getReader(InfiniteReaderImpl.HARDWARE_NAME), result);
            			break;             		
            		// These two codes are only logged for reversal; no reversal call is made here.
            		case -2:
            		case -3:
            			Log.e(TAG, "Reversar esta transaccion");
            			break;            		
    				default:
    					Log.d(TAG, "responseCode : " + result.getResponseCode());
    					break;
            	}
            }
          });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	//====================================================================================================================================================
	private String serializeTDR(TransactionDataResult result) {
		// Builds the dialog text: id, status and amount always appear. Approved results add the
		// authorization number and bank reference, and rejected ones add the error description.
		StringBuilder sb = new StringBuilder();
		
		sb.append("Transacción : ");
		sb.append(result.getTransactionID());
		sb.append("\nStatus ");
		sb.append((result.getResponseCode() == Constants.RESULT_OK) ? "APROBADA" : "RECHAZADA");		
		
		sb.append("\nCantidad : $ ");
		sb.append(result.getAmount());
		
		if (result.getResponseCode() == Constants.RESULT_OK) {			
			sb.append("\nNúmero de Autorización : ");
			sb.append(result.getAuthorizationNumber());
			sb.append("\nReferencia Bancaria : ");
			sb.append(result.getTracingNumber());
		
		} else {
    		sb.append("\n Error Description : \n");
    		sb.append(result.getResponseCodeDescription());
		}	
		
		return sb.toString();		
	}
}
