/*
 * Membership check screen: verify starts a background task that shows a progress dialog that
 * cannot be cancelled, waits seven seconds, then closes the dialog and shows a result dialog with
 * a close button. The result view is always the same inflated layout, so no outcome is computed.
 * setControls also creates a GPS locator, loads preferences and passes this context to
 * AppPreferences, although the shown flow does not use them afterwards.
 */
package com.beltara.mpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.beltara.utils.Constants;

public class Membership extends Activity {

    private final static String TAG = Membership.class.getSimpleName();

    private GPSLocator gpsLocator;
    private SharedPreferences prefs;

    private TextView tvCardNumber;

    @Override 
    public void onCreate(Bundle icicle) {
        Log.d(TAG, "== onCreate() ==");

        super.onCreate(icicle);

        setContentView(R.layout.membership);

        setControls();
    }

    private void setControls() {
        Log.d(TAG, "== setControls() ==");

        gpsLocator = new GPSLocator();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        AppPreferences.setContext(this);

        tvCardNumber = (TextView) findViewById(R.id.tvCardNumber);
    }

    public void verify(View v) {
        Log.d(TAG, "== verify() ==");
        // An AsyncTask instance can run only once, so each tap creates a new one; several taps can
        // start overlapping tasks.
        new MembershipTask().execute();
    }

    public void back(View v) {
        Log.d(TAG, "== back() ==");
        finish();
    }

    private void showVerificationResult() {
        // The only caller is onPostExecute, which already runs on the UI thread, so runOnUiThread
        // runs the block immediately rather than posting it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog ad = buildResultDialog();
                ad.show();
            }
        });
    }

    private AlertDialog buildResultDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(getMembershipOKView());
        builder.setNeutralButton(Constants.MSG_LABEL_CLOSE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    private View getMembershipOKView() {
        // The inflate call passes a null parent, so the root's layout parameters from XML are not
        // applied; the dialog sizes the view itself.
        return getLayoutInflater().inflate(R.layout.dlg_membership_ok, null);
    }

    private class MembershipTask extends AsyncTask<Void, Void, Void> {

        /**
         * Created in onPreExecute and read in onPostExecute, both on the UI thread, so no
         * synchronization is needed.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Membership.this);
            progressDialog.setMessage("Validando programa");
            // Because the dialog cannot be cancelled, Back cannot dismiss it during the wait.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Simulated verification delay
                Thread.sleep(7000);
            } catch (InterruptedException ie) {
                //Ignore
            }

            return null;
        }

        @Override
        protected void onPostExecute (Void result) {
            // A screen destroyed during the wait, e.g. by a rotation, has no window left to show in.
            if (isDestroyed()) {
                return;
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss ();
            }

            showVerificationResult();

        }
    }


}
