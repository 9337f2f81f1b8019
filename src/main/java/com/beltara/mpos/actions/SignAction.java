/*
 * Shows a transaction's masked PAN, amount and authorization number in a dialog that has a drawing
 * area and an email field, then sends the drawn signature to the switch connector. execute records
 * the activity and reader, clears any earlier signature and builds the dialog. If an email was
 * typed, the neutral button renders the current gesture into m_signBitmap through
 * onGesturePerformed, builds a request from the email and the result's authorization and tracing
 * numbers, and starts ExecuteSignVoucher. That task shows a progress dialog, calls signTransaction
 * with the bitmap on a background thread, and closes both dialogs when it ends. m_signBitmap is
 * the state that the gesture handler and the task share.
 */
package com.beltara.mpos.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beltara.mpos.R;
import com.beltara.utils.Constants;
import com.sf.upos.reader.GenericReader;
import com.sf.upos.reader.IHALReader;
import com.sf.upos.reader.TransactionDataRequest;
import com.sf.upos.reader.TransactionDataResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class SignAction
        extends Action
        implements GestureOverlayView.OnGesturePerformedListener {

    private static final String TAG = SignAction.class.getSimpleName();
    private static final String ACTION_NAME = "sign";

    private Dialog dlg;
    /**
     * Null means no signature. It is reset by each execute and by a failed render, and it is
     * passed unchanged to signTransaction.
     */
    private Bitmap m_signBitmap;

    private TextView m_tvSignPAN;
    private TextView m_tvAmount;
    private TextView m_tvAuthorizationNumber;
    private GestureOverlayView m_gestures;
    private EditText m_etEmail;

    public SignAction(int id) {
        this.id = id;
    }

    @Override
    public void execute(Activity activity, IHALReader reader) {
        // Signing needs the result of a completed transaction, so this overload always throws.
        throw new UnsupportedOperationException("Not applicable in this context");
    }

    @Override
    public void execute(Activity activity, IHALReader reader,
                              final TransactionDataResult transactionResult) {
        if (buildConfigDebug) Log.d(TAG, "== execute() ==");

        m_this = activity;
        m_reader = reader;
        // Clears a bitmap left over from an earlier execute, since Actions reuses one SignAction
        // instance.
        m_signBitmap = null;

        AlertDialog.Builder builderDlg = new AlertDialog.Builder(m_this);
        final View v = m_this.getLayoutInflater().inflate(R.layout.dia_sign, null);
        setupViewFields(v, transactionResult);
        try {
            builderDlg.setTitle(m_this.getString(R.string.opt_sign_title));
            builderDlg.setView(v);
            builderDlg.setNeutralButton(
                    m_this.getString(R.string.opt_sign_positive),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (buildConfigDebug) Log.d(TAG, "== builderDlg.onClick() ==");

                            // Only an exactly empty string is rejected; an email made only of
                            // spaces passes this check.
                            if("".equals(m_etEmail.getText().toString())) {
                                if (buildConfigDebug) Log.d(TAG, "email vacio");
                                return;
                            }

                            // Turns the current drawing into m_signBitmap before the request is
                            // built. With nothing drawn, m_signBitmap stays null, as execute set it.
                            onGesturePerformed(m_gestures, m_gestures.getGesture());

                            TransactionDataRequest req = new TransactionDataRequest();
                            req.setEmail(m_etEmail.getText().toString());
                            // These numbers identify the transaction being signed; they come from
                            // the result passed to execute, which this listener captures as final.
                            req.setAuthorizationNumber(transactionResult.getAuthorizationNumber());
                            req.setTracingNumber(transactionResult.getTracingNumber());

                            new ExecuteSignVoucher().execute(req);
                        }
                    });
            dlg = builderDlg.create();

            dlg.show();
        } catch (Exception e) {
            // The dialog could not be built or shown (e.g. the activity is finishing): logged,
            // and nothing is signed.
            Log.e(TAG, "Sign dialog not shown", e);
        }
    }

    @Override
    public String getName() {
        return ACTION_NAME;
    }

    @Override
    public int getID() {
        return id;
    }

    private void setupViewFields(View vDialog, TransactionDataResult tdr) {
        if (buildConfigDebug) Log.d(TAG, "== setupViewFields() ==");

        m_tvSignPAN = (TextView) vDialog.findViewById(R.id.tvSignPAN);
        m_tvAmount = (TextView) vDialog.findViewById(R.id.tvAmount);
        m_tvAuthorizationNumber = (TextView) vDialog.findViewById(R.id.tvAuthorizationNumber);
        m_gestures = (GestureOverlayView) vDialog.findViewById(R.id.gestures);
        m_etEmail = (EditText) vDialog.findViewById(R.id.etEmail);

        m_tvSignPAN.setText(tdr.getMaskedPAN());
        m_tvAmount.setText(tdr.getAmount());
        m_tvAuthorizationNumber.setText(tdr.getAuthorizationNumber());

        m_gestures.setGestureStrokeWidth(3);
        // The overlay also calls onGesturePerformed by itself when a gesture completes, so the
        // bitmap can be rendered before the button is pressed.
        m_gestures.addOnGesturePerformedListener(this);
    }

    @Override
    public void onGesturePerformed(GestureOverlayView gestureOverlayView, Gesture gesture) {
        if (buildConfigDebug) Log.d(TAG, "== onGesturePerformed() ==");

        // A null gesture leaves m_signBitmap as it was.
        if (gesture == null) {
            if (buildConfigDebug) Log.d(TAG, "gesture = null ? true");
            return;
        }

        try {
            // Renders a 200x150 bitmap with no inset, using an opaque white stroke.
            m_signBitmap = gesture.toBitmap(200, 150, 0, Color.WHITE);

            // Only in debug builds: writes a PNG copy under a fixed name, and a later signature
            // replaces the earlier file.
            if (buildConfigDebug) {
                // Debug copy of the signature on external storage
                File f = new File(Environment.getExternalStorageDirectory()
                        + File.separator + "debug_signature.png");
                f.createNewFile();

                FileOutputStream os = new FileOutputStream(f);
                m_signBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.close();
            }

            // Empties the drawing area; m_signBitmap keeps the rendered image.
            gestureOverlayView.clear(true);

            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            m_signBitmap.compress(Bitmap.CompressFormat.JPEG, 75, bs);
        } catch (Exception e) {
            // Any failure, including writing the debug copy, drops the signature by setting
            // m_signBitmap back to null.
            m_signBitmap = null;
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    private class ExecuteSignVoucher
            extends AsyncTask<TransactionDataRequest, Void, TransactionDataResult> {

        /**
         * Created on the UI thread when the click listener constructs the task.
         */
        ProgressDialog signTransactionDlg = new ProgressDialog(m_this);

        @Override
        protected void onPreExecute() {
            if (buildConfigDebug) Log.d(TAG, "== ExecuteSignVoucher.onPreExecute() ==");

            signTransactionDlg.setTitle(m_this.getString(R.string.opt_sign_title));
            signTransactionDlg.setMessage(m_this.getString(R.string.opt_sign_sending_pre_execute));
            signTransactionDlg.show();
        }

        @Override
        protected TransactionDataResult doInBackground(TransactionDataRequest... params) {
            if (buildConfigDebug) Log.d(TAG, "== ExecuteSignVoucher.doInBackground() ==");

            ((GenericReader) m_reader).getSwitchConnector().setContext(m_this);
            // Runs off the UI thread and reads m_signBitmap at that moment. m_reader must be a
            // GenericReader, and the request carries the email plus the authorization and tracing
            // numbers.
            return ((GenericReader) m_reader).getSwitchConnector().
                    signTransaction(m_signBitmap, params[0]);
        }

        @Override
        protected void onPostExecute(TransactionDataResult result) {
            if (buildConfigDebug) Log.d(TAG, "== ExecuteSignVoucher.onPostExecute() ==");

            // Constants.RESULT_OK counts as success; any other code only logs its description.
            // Both dialogs close in either case.
            if (result.getResponseCode() == Constants.RESULT_OK) {
                if (buildConfigDebug)
                    Log.d(TAG, m_this.getString(R.string.opt_sign_sending_post_execute));
            } else {
                if (buildConfigDebug)
                    Log.d(TAG, result.getResponseCodeDescription());
            }

            if (signTransactionDlg.isShowing()) {
                signTransactionDlg.dismiss();
            }

            // dlg is the sign dialog built in execute; it is checked first because it may already
            // be closed.
            if (dlg.isShowing()) {
                dlg.dismiss();
            }
        }

    }

}
