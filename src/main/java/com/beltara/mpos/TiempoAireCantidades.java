/*
 * Shows the recharge amounts of one phone operator in a grid and keeps track of whether an amount
 * is chosen and whether the reader is connected, which decides when btnEfectivo and btnVipp are
 * enabled. onCreate reads the operator and phone number from the launching Intent, binds the views
 * and then fills them. The grid lists the recharges of the operator whose name equals the operator
 * extra. A grid tap and the header's reader-status callback both update the shared flags.
 * btnEfectivo needs only a selection, while btnVipp is enabled only while a selection exists and
 * the reader is connected.
 */
package com.beltara.mpos;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.beltara.catalog.products.tae.Operator;
import com.beltara.catalog.products.tae.Operators;
import com.beltara.catalog.products.tae.Recharge;
import com.beltara.utils.Constants;

public class TiempoAireCantidades extends FragmentActivity implements FragmentHeader.HeaderListener {

    private static final String TAG = TiempoAireCantidades.class.getSimpleName();

    private GridView gvRecharges;
    private TextView tvOperator;
    private TextView tvPhoneNumber;
    private Button btnVipp;
    private Button btnEfectivo;

    /**
     * Holds the operator extra as received: it is shown as text and also matched against Operator
     * names to pick the recharge list.
     */
    private String operatorID;
    private String phoneNumber;
    /**
     * The grid cell that is highlighted now, kept so the next tap can restore its green border
     * before it marks the new cell.
     */
    private View    lastSelectedView = null;
    /**
     * Set to true on the first grid tap and never reset here, so once any amount has been picked
     * the selection condition stays met.
     */
    private Boolean isRechargeSelected = false;
    /**
     * Starts false, so btnVipp stays disabled until the header reports a connected reader through
     * onStatusReaderUpdated.
     */
    private Boolean isReaderConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "== onCreate() ==");

        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tiempo_aire_cantidades);

        // Order matters: getParameters must fill operatorID and phoneNumber before setupControls
        // uses them, and setControls must bind the views before they are configured.
        getParameters();
        setControls();
        setupControls();
    }

    /**
     * Both extras are required, and a missing one throws before any view is set up, which ends
     * onCreate.
     */
    private void getParameters() {
        Log.d(TAG, "== getParameters() ==");

        if (this.getIntent().hasExtra(Constants.INTENT_PARAMETER_OPERATOR)) {
            operatorID = this.getIntent().getStringExtra(Constants.INTENT_PARAMETER_OPERATOR);
        } else {
            throw new RuntimeException(
                    "No se ha especificado el valor del operador telefonico");
        }

        if (this.getIntent().hasExtra(Constants.INTENT_PARAMETER_PHONE_NUMBER)) {
            phoneNumber = this.getIntent().getStringExtra(Constants.INTENT_PARAMETER_PHONE_NUMBER);
        } else {
            throw new RuntimeException(
                    "No se ha especificado el numero telefonico para la recarga");
        }
    }

    private void setControls() {
        Log.d(TAG, "== setControls() ==");

        gvRecharges = (GridView) this.findViewById(R.id.gvRecharges);
        tvPhoneNumber = (TextView) this.findViewById(R.id.tvPhoneNumber);
        tvOperator = (TextView) this.findViewById(R.id.tvOperator);
        btnEfectivo = (Button) this.findViewById(R.id.btnEfectivo);
        btnVipp = (Button) this.findViewById(R.id.btnVipp);
    }

    private void setupControls() {
        Log.d(TAG, "== setupControls() ==");

        setupGvRecharges();
        setupTvPhoneNumber();
        setupTvOperator();
        setupBtnEfectivo();
        setupBtnVipp();
    }

    private void setupBtnVipp() {
        Log.d(TAG, "== setupBtnVipp() ==");

        // Starts disabled; it is enabled by a grid tap when the reader is already connected, or
        // later by updateStateBtnVipp.
        btnVipp.setEnabled(false);
    }

    private void setupBtnEfectivo() {
        Log.d(TAG, "== setupBtnEfectivo() ==");

        // Starts disabled until the first grid tap, which needs no reader.
        btnEfectivo.setEnabled(false);
    }

    private void setupTvOperator() {
        Log.d(TAG, "== setupTvOperator() ==");

        this.tvOperator.setText(operatorID);
    }

    private void setupTvPhoneNumber() {
        Log.d(TAG, "== setupTvPhoneNumber() ==");

        this.tvPhoneNumber.setText(phoneNumber);
    }

    public void setupGvRecharges() {
        Log.d(TAG, "== setupGvRecharges() ==");

        // Each recharge value string becomes one grid cell, laid out with grid_list.
        ArrayAdapter<String> adap = new ArrayAdapter<>(this,
                R.layout.grid_list, getArrayAdapterForCurrentOperator());
        gvRecharges.setAdapter(adap);
        gvRecharges.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "== gvRecharges.setOnItemClickListener() ==");
                Log.d(TAG, "   position --> " + position);
                Log.d(TAG, "   view --> " + view);

                isRechargeSelected = true;
                btnEfectivo.setEnabled(true);
                // Enables btnVipp here only if the reader is already connected; otherwise
                // onStatusReaderUpdated enables it once the reader connects.
                if( isReaderConnected ) {
                    btnVipp.setEnabled(true);
                }

                // Restores the previous pick to green and marks the tapped cell yellow, so the
                // earlier pick no longer looks selected; on the first tap there is no previous
                // cell.
                if( lastSelectedView != null ) {
                    lastSelectedView.setBackground(
                            getResources().getDrawable(R.drawable.border_green));
                }
                view.setBackground(
                        getResources().getDrawable(R.drawable.border_yellow));
                lastSelectedView = view;
            }
        });
    }

    /**
     * Linear search by exact, case-sensitive name equality in which the first match wins; if no
     * operator matches, it throws and onCreate aborts.
     */
    private String[] getArrayAdapterForCurrentOperator() {
        Log.d(TAG, "== getArrayAdapterForCurrentOperator() ==");
        Log.d(TAG, "operatorID --> " + operatorID);

        for (Operator op : Operators.getOperators()) {
            if (op.getName().equals(operatorID)) {
                return getRecharges(op);
            }
        }

        throw new RuntimeException("Invalid operator ID : " + operatorID);
    }

    private String[] getRecharges(final Operator op) {
        Log.d(TAG, "== getRecharges() ==");

        // The array is sized to the count of valid recharges and filled in values() iteration
        // order; for example, three valid recharges give three cells in that order.
        String[] rechArr = new String[op.getValidRecharges().size()];
        int i = 0;

        for (Recharge r : op.getValidRecharges().values()) {
            rechArr[i] = r.getValue();
            i++;
        }

        return rechArr;
    }

    @Override
    public void onClickBackButton() {
        Log.d(TAG, "== impl.onClickBackButton() ==");

        this.finish();
    }

    @Override
    public void onStatusReaderUpdated(boolean connected) {
        Log.d(TAG, "== impl.onStatusReaderUpdated() ==");
        Log.d(TAG, "isReaderConnected ? " + connected);

        // The flag is written here, but the button change is posted to the UI thread, so the
        // header may call this method from any thread.
        isReaderConnected = connected;
        updateStateBtnVipp();
    }

    private void updateStateBtnVipp() {
        Log.d(TAG, "== updateStateBtnVipp() ==");

        // The Runnable reads both flags when it runs on the UI thread, not at the time it is
        // posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( isReaderConnected && isRechargeSelected ) {
                    btnVipp.setEnabled(true);
                } else {
                    btnVipp.setEnabled(false);
                }
            }
        });
    }

}
