/*
 * Captures a ten-digit phone number twice with the keypad fragment and, when both entries match,
 * opens TiempoAireCantidades with the number and the operator chosen in the spinner. keyboardValue
 * holds only the digits of the field currently being typed. currentTextView starts as tvTelefono1
 * and moves to tvTelefono2 once ten digits are entered, and the field being typed is marked with a
 * yellow border. Choosing an operator after both fields match asks whether to reuse the number,
 * and answering no resets both fields to the starting state.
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.beltara.catalog.products.tae.Operators;
import com.beltara.utils.Constants;
import com.beltara.utils.KeyboardValueRaw;

/**
 * Pantalla de captura del telefono para tiempo aire: el numero se captura en el primer telefono
 * y se repite en el segundo para confirmarlo.
 */
public class TiempoAire extends FragmentActivity implements
		KeyboardFragment.KeyboardListener, FragmentHeader.HeaderListener {

	private static final String TAG = TiempoAire.class.getSimpleName();

	private TextView tvTelefono1, tvTelefono2;
	private KeyboardValueRaw keyboardValue;
	/**
	 * Assigned only by the spinner listener and passed to the next screen as the operator extra.
	 */
	private String currentOperator;
	private Spinner spCompania;
	/**
	 * Only ever set to tvTelefono1 or tvTelefono2; keypad input goes to this field.
	 */
	private TextView currentTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "== onCreate() ==");
		super.onCreate(savedInstanceState);
		// Requested after super.onCreate but before setContentView, which is what Android requires
		// for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tiempo_aire);

		setControls();
		setupControls();

	}

	private void setControls() {
		Log.d(TAG, "== setControls() ==");
		keyboardValue = new KeyboardValueRaw("");

		spCompania = (Spinner) findViewById(R.id.spCpmpania);
		tvTelefono1 = (TextView) findViewById(R.id.tvTelefono1);
		tvTelefono2 = (TextView) findViewById(R.id.tvTelefono2);

		currentTextView = tvTelefono1;
	}

	private void setupControls() {
		Log.d(TAG, "== setupControls() ==");
		setupSpCompania();
		setupTvTelefono1();
	}

	private void setupTvTelefono1() {
		Log.d(TAG, "== setupTvTelefono1() ==");
	}

	private void setupSpCompania() {
		Log.d(TAG, "== setupSpCompania() ==");
		setupSpCompaniaAdapter();
		setupSpCompaniaListener();
	}

	private void setupSpCompaniaListener() {
		Log.d(TAG, "== setupSpCompaniaAdapter() ==");
		spCompania.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// The spinner item's text is used as the operator value.
				currentOperator = parent.getItemAtPosition(position).toString();

				// The reuse question is shown only when a full matching number already exists;
				// before that, a selection only records the operator.
				if (phoneNumberIsAlreadyCaptured())
					confirmPhoneNumber();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	private void confirmPhoneNumber() {
		Log.d(TAG, "== confirmPhoneNumber() ==");
		Dialog dialog = buildConfirmPhoneNumberDialog();
		dialog.show();
	}

	private Dialog buildConfirmPhoneNumberDialog() {
		Log.d(TAG, "== buildConfirmPhoneNumberDialog() ==");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Tiempo Aire");
		builder.setIcon(android.R.drawable.ic_menu_help);
		builder.setMessage("Desea utilizar el mismo numero de telefono ?");
		builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reuses the captured number with the newly selected operator.
				navigateToTiempoAireCantidades();
			}
		});

		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Restores the starting state: typing goes back to the first field with no digits,
				// both fields are blank, and the yellow border returns to the first field.
				currentTextView = tvTelefono1;
				keyboardValue.clear();
				tvTelefono1.setText("");
				tvTelefono2.setText("");
				
				tvTelefono1.setBackground(getResources().getDrawable(R.drawable.border_yellow));
				tvTelefono2.setBackground(getResources().getDrawable(R.drawable.border));			
			}
		});

		return builder.create();
	}

	private boolean phoneNumberIsAlreadyCaptured() {
		Log.d(TAG, "== phoneNumberIsAlreadyCaptured() ==");

		// For example, "5512345678" in both fields gives true, while two empty fields give false
		// because of the empty check.
		boolean same = !tvTelefono1.getText().toString().equals("") && tvTelefono1.getText().toString().equals(tvTelefono2.getText().toString());

		Log.d(TAG, "telefono1 == telefono2 ? " + same);

		return same;
	}

	private void setupSpCompaniaAdapter() {
		Log.d(TAG, "== setupSpCompaniaAdapter() ==");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, Operators.getOperatorsAsArray());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spCompania.setAdapter(adapter);
	}

	@Override
	public void onKeyPressed(String keyValue) {
		Log.d(TAG, "== impl.onKeyPressed() ==");

		// keyboardValue holds only the current field's digits, so its value replaces that field's
		// text.
		this.keyboardValue.numberKeyPressed(keyValue);
		this.currentTextView.setText(this.keyboardValue.getValue());

		// On the tenth digit in the first field, focus moves to the second and the digits are
		// cleared, so the second entry starts empty; on the tenth digit in the second field, the
		// two fields are compared.
		if (this.keyboardValue.size() == 10) {

			if (this.currentTextView.equals(this.tvTelefono1)) {
				this.tvTelefono1.setBackground(getResources().getDrawable(R.drawable.border));
				this.tvTelefono2.setBackground(getResources().getDrawable(R.drawable.border_yellow));

				this.currentTextView = tvTelefono2;
				this.keyboardValue.clear();
			} else if (this.tvTelefono1.getText().toString().equals(this.tvTelefono2.getText().toString())) {
				navigateToTiempoAireCantidades();
			} else {
				// On a mismatch only a log entry is written; both fields keep their text.
				Log.e(TAG, "Los telofonos no coinciden, mostrar mensaje y limpiar pantalla");
			}

		}
	}

	private void navigateToTiempoAireCantidades() {
		Log.d(TAG, "== navigateToTiempoAireCantidades() ==");
		Intent intent = new Intent(this, TiempoAireCantidades.class);
		addParameters(intent);
		startActivity(intent);
	}

	public void addParameters(Intent intent) {
		Log.d(TAG, "== addParameters() ==");
		intent.putExtra(Constants.INTENT_PARAMETER_OPERATOR, currentOperator);
		// The number comes from the first field; on both navigation paths it equals the second.
		intent.putExtra(Constants.INTENT_PARAMETER_PHONE_NUMBER, tvTelefono1.getText());
	}

	@Override
	public void onDeleteKeyPressed() {
		Log.d(TAG, "== impl.onDeleteKeyPressed() ==");
		// Deletes only within the current field, since keyboardValue holds just that field's
		// digits.
		this.keyboardValue.deleteKeyPressed();
		this.currentTextView.setText(this.keyboardValue.getValue());
	}

	@Override
	public void onClearKeyPressed() {
		Log.d(TAG, "== impl.onClearKeyPressed() ==");
		this.keyboardValue.clear();

		// Clear on the second field first blanks it; a second clear, with the field already empty,
		// moves back to the first field.
		if (this.currentTextView.equals(this.tvTelefono2) && this.currentTextView.getText().toString().equals("")) {
			this.currentTextView = this.tvTelefono1;
			this.tvTelefono1.setBackground(getResources().getDrawable(R.drawable.border_yellow));
			this.tvTelefono2.setBackground(getResources().getDrawable(R.drawable.border));
		}

		// After a switch back this blanks the first field too, so two clears on the second field
		// restart the whole capture.
		this.currentTextView.setText("");

	}

	@Override
	public void onClickBackButton() {
		Log.d(TAG, "== impl.onClickBackButton() ==");
		back();
	}

	@Override
	public void onStatusReaderUpdated(boolean isReaderConnected) {
		Log.d(TAG, "== impl.onStatusReaderUpdated() ==");
		Log.d(TAG, "isReaderConnected ? " + isReaderConnected);
	}

	private void back() {
		Log.d(TAG, "== back() ==");
		finish();
	}

}
