/*
 * Collects merchant registration data in a form dialog and sends it through the reader's switch
 * connector. execute inflates the form, prefills it and shows it. The positive button copies the
 * five fields into a TransactionDataRequest and starts ExecuteRegisterAT, which shows a progress
 * dialog, calls register on a background thread, logs the outcome and closes both dialogs. The
 * activity, reader, dialog and fields are instance fields that execute and the task share, and
 * because Actions keeps a single instance, each execute replaces them.
 */
package com.beltara.mpos.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.beltara.mpos.R;
import com.beltara.utils.Constants;
import com.sf.upos.reader.GenericReader;
import com.sf.upos.reader.IHALReader;
import com.sf.upos.reader.TransactionDataRequest;
import com.sf.upos.reader.TransactionDataResult;

public class RegisterAction extends Action {

    private static final String TAG = RegisterAction.class.getSimpleName();
    private static final String ACTION_NAME = "register";
    /**
     * Prefilled form values, which the user can edit before confirming.
     */
    private static final String DEFAULT_MERCHANT_ID = "E0000001";
    private static final String DEFAULT_USER_NAME = "Comercio Demo";
    private static final String DEFAULT_USER = "";
    private static final String DEFAULT_PASSWORD = "<PASSWORD>";
    private static final String DEFAULT_EMAIL = "usuario@comercio.example";

    /**
     * Kept so that the negative button and onPostExecute of the task can close the form.
     */
    private Dialog dlg;

    private EditText m_etMerchantID;
    private EditText m_etUserName;
    private EditText m_etUser;
    private EditText m_etPassword;
    private EditText m_etEmail;

    public RegisterAction(int id) {
        this.id = id;
    }

    @Override
    public void execute(Activity activity, IHALReader reader) {
        if (buildConfigDebug) Log.d(TAG, "== execute() ==");

        // Stored because the background task reads them after this method has returned.
        m_this = activity;
        m_reader = reader;

        AlertDialog.Builder builderDlg = new AlertDialog.Builder(m_this);
        // Inflated with no parent; the dialog attaches the view through setView.
        final View v = m_this.getLayoutInflater().inflate(R.layout.dia_register, null);
        // The EditText fields must be bound here, before the positive listener reads them.
        setupViewFields(v);
        try {
            builderDlg.setTitle(m_this.getString(R.string.option_register_title));
            builderDlg.setView(v);
            builderDlg.setPositiveButton(
                    m_this.getString(R.string.option_register_positive),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (buildConfigDebug)
                                Log.d(TAG, "== dlg.onClickPositiveButton() ==");

                            // An exception while building or starting the request is only logged,
                            // and the click then has no further effect.
                            try {
                                TransactionDataRequest request = new TransactionDataRequest();
                                request.setMerchantID(m_etMerchantID.getText().toString());
                                request.setUserName(m_etUserName.getText().toString());
                                request.setUser(m_etUser.getText().toString());
                                request.setPassword(m_etPassword.getText().toString());
                                request.setEmail(m_etEmail.getText().toString());

                                // A new task is created on each confirmation, because an AsyncTask
                                // instance runs only once.
                                new ExecuteRegisterAT().execute(request);
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }
                    });
            builderDlg.setNegativeButton(
                    m_this.getString(R.string.option_register_negative),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (buildConfigDebug)
                                Log.d(TAG, "== dlg.onClickNegativeButton() ==");

                            dlg.dismiss(); // Self dismiss
                        }
                    });

            dlg = builderDlg.create();
            dlg.show();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Registration uses no prior transaction result, so this overload always throws.
     */
    @Override
    public void execute(Activity context, IHALReader reader,
                              TransactionDataResult transactionResult) {
        throw new UnsupportedOperationException("Not applicable in this context");
    }

    @Override
    public String getName() {
        return ACTION_NAME;
    }

    @Override
    public int getID() {
        return id;
    }

    private void setupViewFields(View vDialog) {
        m_etMerchantID = (EditText) vDialog.findViewById(R.id.etMerchantID);
        m_etUserName = (EditText) vDialog.findViewById(R.id.etUserName);
        m_etUser = (EditText) vDialog.findViewById(R.id.etUser);
        m_etPassword = (EditText) vDialog.findViewById(R.id.etPassword);
        m_etEmail = (EditText) vDialog.findViewById(R.id.etEmail);

        m_etMerchantID.setText(DEFAULT_MERCHANT_ID);
        m_etUserName.setText(DEFAULT_USER_NAME);
        m_etUser.setText(DEFAULT_USER);
        m_etPassword.setText(DEFAULT_PASSWORD);
        m_etEmail.setText(DEFAULT_EMAIL);
    }

    private class ExecuteRegisterAT extends AsyncTask<TransactionDataRequest, Void, TransactionDataResult> {

        /**
         * Built together with the task on the UI thread in the click listener, with the activity
         * as its context.
         */
        private final ProgressDialog registeringDlg = new ProgressDialog(m_this);

        @Override
        protected void onPreExecute() {
            if (buildConfigDebug) Log.d(TAG, "== ExecuteRegisterAT.onPreExecute() ==");

            registeringDlg.setTitle(m_this.getString(R.string.option_register_title));
            registeringDlg.setMessage(m_this.getString(R.string.option_register_registering_pre_execute));
            registeringDlg.show();
        }

        @Override
        protected TransactionDataResult doInBackground(TransactionDataRequest... params) {
            if (buildConfigDebug) Log.d(TAG, "== ExecuteRegisterAT.doInBackground() ==");

            ((GenericReader) m_reader).getSwitchConnector().setContext(m_this);

            // Runs off the UI thread. m_reader must be a GenericReader or the cast throws, and the
            // connector receives the activity as its context before register runs.
            return ((GenericReader) m_reader).getSwitchConnector().register(params[0]);
        }

        @Override
        protected void onPostExecute(TransactionDataResult transactionDataResult) {
            if (buildConfigDebug) Log.d(TAG, "== ExecuteRegisterAT.onPostExecute() ==");

            // Constants.RESULT_OK counts as success; any other code only logs its description.
            // Both dialogs close in either case.
            if (transactionDataResult.getResponseCode() == Constants.RESULT_OK) {
                if (buildConfigDebug)
                    Log.d(TAG, m_this.getString(R.string.option_register_successfull_msg));
            } else {
                if (buildConfigDebug)
                    Log.d(TAG, transactionDataResult.getResponseCodeDescription());
            }
            // Cerrar ambos dialogos
            if (registeringDlg.isShowing()) {
                registeringDlg.dismiss();
            }
            // The isShowing checks skip dialogs that are already closed.
            if (dlg.isShowing()) {
                dlg.dismiss();
            }
        }

    }

}
