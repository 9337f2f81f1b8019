/*
 * Runs a card sale screen: keypad digits build an amount in keyboardValue, which is shown in
 * etAmount, and the pay button turns it into a TransactionDataRequest for the card reader named in
 * shared preferences. The reader calls back into this activity. onSwipedCard opens a dialog with
 * the masked card number and expiry and asks for the CVV, and its send button starts
 * SendTransactionDataAsynkTask. That task sends the card data through the reader's switch
 * connector on a worker thread, then merges the MobileResponse with the sent card data into a
 * TransactionDataResult shown in a result dialog. The reader is looked up from preferences again
 * on each use and is not kept in a field.
 */
package com.beltara.mpos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beltara.utils.Constants;
import com.beltara.utils.KeyboardValue;
import com.sf.upos.reader.GenericReader;
import com.sf.upos.reader.HALReaderCallback;
import com.sf.upos.reader.IHALReader;
import com.sf.upos.reader.ReaderMngr;
import com.sf.upos.reader.StatusReader;
import com.sf.upos.reader.TransactionData;
import com.sf.upos.reader.TransactionDataRequest;
import com.sf.upos.reader.TransactionDataResult;
import com.sf.upos.reader.idtech.IDTechReaderImpl;
import com.sf.upos.reader.infinite.InfiniteReaderImpl;
import com.sf.utils.SHAUtils;

import java.util.Map;

import ralmelin.mobile.messaging.MobileResponse;
import ralmelin.mobile.messaging.PrintingInfo;

/**
 * One instance serves as reader callback, keypad listener and header listener, so the same object
 * is passed to startTransaction as both context and callback.
 */
public class Sale extends FragmentActivity
        implements HALReaderCallback, KeyboardFragment.KeyboardListener, FragmentHeader.HeaderListener
{

    @Override
    public void onFinishedInit(Map<String, String> map)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Constant names must match the stored reader preference exactly, because valueOf is applied
     * to the stored string.
     */
    public enum SupportedReadersEnum
    {
            Audio_IDTech, Infinite, USB_IDTech
    }

    public enum PreferencesItemEnum
    {
            User, Reader, Target
    }

    private static final String TAG = Sale.class.getSimpleName();

    private GPSLocator gpsLocator;
    /**
     * etCVV is not in the activity layout; it is rebound to the field inside each newly built
     * swiped-card dialog, so the send button reads the CVV from the latest dialog.
     */
    private EditText etAmount, etCVV;
    /**
     * Shared by the keypad listeners, which change it, and by buildTransactionDataRequest and
     * areValidData, which read it.
     */
    private KeyboardValue keyboardValue;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle icicle)
    {
        Log.d(TAG, "== onCreate() ==");
        // Android requires window features to be requested before content is added, so this comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(icicle);
        setContentView(R.layout.sale);

        // setControls binds etAmount, which setupControls then uses, so the order matters.
        setControls();
        setupControls();
    }

    private void setControls()
    {
        Log.d(TAG, "== setControls() ==");
        keyboardValue = new KeyboardValue("$ ");
        gpsLocator = new GPSLocator();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        AppPreferences.setContext(this);

        etAmount = (EditText) findViewById(R.id.etAmount);
    }

    private void setupControls()
    {
        Log.d(TAG, "== setupControls() ==");
        setupEtAmount();
    }

    private void setupEtAmount()
    {
        Log.d(TAG, "== setupEtAmount() ==");
        // Disabled so the system keyboard cannot edit the amount; only the keypad listeners change
        // its text.
        etAmount.setEnabled(false);
    }

    public void back(View v)
    {
        Log.d(TAG, "== back() ==");
        back();
    }

    private void back()
    {
        Log.d(TAG, "== back() ==");
        finish();
    }

    public void doTransaction(View v)
    {
        Log.d(TAG, "== doTransaction(View v) ==");
        // No reader transaction starts while no amount has been typed.
        if (areValidData()) {
            doTransaction();
        }
    }

    private void doTransaction()
    {
        Log.d(TAG, "== doTransaction() ==");
        TransactionDataRequest request = buildTransactionDataRequest();
        sendRequest(request);
    }

    private void sendRequest(TransactionDataRequest request)
    {
        Log.d(TAG, "== sendRequest() ==");
        // Passes this activity as the context and also as the HALReaderCallback that receives
        // onSwipedCard and onFinishedTransaction; 15000 is handed through unchanged.
        getReader().startTransaction(this, request, 15000, this);
    }

    private IHALReader getReader()
    {
        Log.d(TAG, "== getReader() ==");
        // Reads the preference again on every call, so a reader change in settings takes effect on
        // the next use.
        return getIHALReader(getPreferedReader());
    }

    private IHALReader getIHALReader(String preferedReader)
    {
        Log.d(TAG, "== getIHALReader() ==");

        Log.d(TAG, "   preferedReader --> " + preferedReader);

        IHALReader reader;

        // valueOf throws IllegalArgumentException for a stored name that is not an enum constant,
        // so an unknown value fails here before any case is reached.
        switch (SupportedReadersEnum.valueOf(preferedReader)) {
            case Audio_IDTech:
                reader = ReaderMngr.getReader(IDTechReaderImpl.HARDWARE_NAME_AUDIO);
                break;

            case Infinite:
                reader = ReaderMngr.getReader(InfiniteReaderImpl.HARDWARE_NAME);
                break;

            case USB_IDTech:
                reader = ReaderMngr.getReader(IDTechReaderImpl.HARDWARE_NAME_USB);
                break;

            default:
                throw new RuntimeException("No soportado el lector : " + preferedReader);
        }

        return reader;
    }

    private String getPreferedReader()
    {
        Log.d(TAG, "== getPreferedReader() ==");

        // Falls back to Infinite when no reader has been stored.
        return prefs.getString(AppPreferences.PREFS_READER, SupportedReadersEnum.Infinite.name());
    }

    private TransactionDataRequest buildTransactionDataRequest()
    {
        Log.d(TAG, "== buildTransactionDataRequest() ==");
        TransactionDataRequest request = new TransactionDataRequest();

        request.setUser(prefs.getString(AppPreferences.PREFS_USER, ""));

        request.setLatitud(gpsLocator.getLatitud());
        request.setLongitud(gpsLocator.getLongitud());

        // Each request gets a fresh transaction ID from AppPreferences.
        request.setTransactionID(AppPreferences.getNewTransactionID());
        // KeyboardValue's value without its thousands comma, less the two-character "$ " prefix,
        // so the display's "$ 1,250.00" becomes "1250.00".
        request.setAmount(keyboardValue.getValueForDouble().substring(2));
        // Fee and both references are fixed: zero fee and empty references.
        request.setFeeAmount("0.00");
        request.setReference1("");
        request.setReference2("");

        // Only the two IDTech readers receive the raw XML configuration.
        if (preferedReaderIsIDTech()) {
            setConfigurationForIDTech(request);
        }

        return request;
    }

    private void setConfigurationForIDTech(TransactionDataRequest request)
    {
        Log.d(TAG, "== setConfigurationForIDTech() ==");

        request.setRawXmlID(R.raw.idt_unimagcfg_default);

        request.setIsChipReading(UiHelper.ReadingTypeEnum.Chip == UiHelper.ReadingTypeEnum.valueOf("Banda"));

    }

    private boolean preferedReaderIsIDTech()
    {
        // Like getIHALReader, this throws IllegalArgumentException if the stored name is not an
        // enum constant.
        boolean isIDTech = SupportedReadersEnum.valueOf(getPreferedReader()) == SupportedReadersEnum.Audio_IDTech
                || SupportedReadersEnum.valueOf(getPreferedReader()) == SupportedReadersEnum.USB_IDTech;

        Log.d(TAG, "== preferedReaderIsIDTech() ==");
        Log.d(TAG, "   result --> " + isIDTech);

        return isIDTech;
    }

    private boolean areValidData()
    {
        // An empty field fails, and so does the "$ 0.00" of a clear, with no digits typed.
        boolean valid = !"".equals(etAmount.getText().toString()) && keyboardValue.size() > 0;

        Log.d(TAG, "== areValidData() ==");
        Log.d(TAG, "   result ? " + valid);

        return valid;
    }

    private void showTransactionDataResult(final TransactionDataResult tdr)
    {
        Log.d(TAG, "== showTransactionDataResult() ==");

        // Reader callbacks may arrive off the main thread, and runOnUiThread moves dialog creation
        // onto it.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                AlertDialog transactionResultDialog = buildTransactionResultDialog(tdr);
                transactionResultDialog.show();
            }
        });
    }

    private AlertDialog buildTransactionResultDialog(TransactionDataResult tdr)
    {
        Log.d(TAG, "== buildTransactionResultDialog() ==");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(serializeTDR(tdr));
        builder.setTitle(Constants.MSG_TRANSACTION_RESULT);
        // Not cancelable, so back or an outside touch do not close it; only the OK button does.
        builder.setCancelable(false);
        builder.setNeutralButton(Constants.MSG_RESULT_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        return builder.create();
    }

    private String serializeTDR(TransactionDataResult result)
    {
        Log.d(TAG, "== serializeTDR() ==");
        StringBuilder sb = new StringBuilder();
        sb.append("Transacción : ").append(result.getTransactionID());
        sb.append("\nTarjeta : ").append(result.getMaskedPAN());
        // An approved result adds the authorization and tracing numbers, and a rejected one adds
        // the error description instead.
        sb.append("\nStatus ").append(result.getResponseCode() == Constants.RESULT_OK ? "APROBADA" : "RECHAZADA");
        sb.append("\nCantidad : $ ").append(result.getAmount());

        if (result.getResponseCode() == Constants.RESULT_OK) {
            sb.append("\nNúmero de Autorización : ").append(result.getAuthorizationNumber());
            sb.append("\nReferencia Bancaria : ").append(result.getTracingNumber());
        } else {
            sb.append("\n Descripción de Error : \n").append(result.getResponseCodeDescription());
        }

        return sb.toString();
    }

    @Override
    public void onFinishedTransaction(TransactionDataResult tdr)
    {
        Log.d(TAG, "== onFinishedTransaction() ==");

        // Called by the reader when it finishes a transaction; the same display path is used for
        // results from SendTransactionDataAsynkTask.
        showTransactionDataResult(tdr);
    }

    @Override
    public TransactionDataResult onBrokenTransaction(String message)
    {
        // Returns a newly constructed result and shows nothing to the user.
        return new TransactionDataResult();
    }

    @Override
    public void onSwipedCard(TransactionData td)
    {
        Log.d(TAG, "== onSwipedCard() ==");

        // A swipe does not send anything yet; sending waits for the CVV dialog.
        showLayoutForRequestCVV(td);
    }

    @Override
    public void onTestResult(boolean result)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onStatusReader(StatusReader reader)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    //Keyboard Listeners
    @Override
    public void onKeyPressed(String keyValue)
    {
        Log.d(TAG, "== KeyboardListener.onKeyPressed() ==");

        // A "0" is ignored while keyboardValue is empty, so pressing 0 first changes nothing,
        // while 5 then 0 stores both digits.
        if (!stackIsEmptyAndValueToAddIsZero(keyValue)) {
            keyboardValue.numberKeyPressed(keyValue);
            etAmount.setText(keyboardValue.getValue());
        }
    }

    private boolean stackIsEmptyAndValueToAddIsZero(String value)
    {
        Log.d(TAG, "== stackIsEmptyAndValueToAddIsZero() ==");
        Log.d(TAG, "value --> " + value);
        Log.d(TAG, "st.size() --> " + keyboardValue.size());

        return keyboardValue.size() == 0 && value.equals("0");
    }

    @Override
    public void onDeleteKeyPressed()
    {
        Log.d(TAG, "== KeyboardListener.onDeleteKeyPressed() ==");

        // The display is refreshed from keyboardValue after each change, so the field and the
        // stored digits stay in step.
        keyboardValue.deleteKeyPressed();
        etAmount.setText(keyboardValue.getValue());
    }

    @Override
    public void onClearKeyPressed()
    {
        Log.d(TAG, "== KeyboardListener.onClearKeyPressed() ==");

        // The text is set directly here, not from keyboardValue.getValue(), before the digits are
        // cleared.
        etAmount.setText("$ 0.00");
        keyboardValue.clear();
    }

    //Header Listener
    @Override
    public void onClickBackButton()
    {
        Log.d(TAG, "== impl.onClickBackButton() ==");
        // The header's back button ends the activity the same way as the layout's back button.
        back();
    }

    @Override
    public void onStatusReaderUpdated(boolean isReaderConnected)
    {
        Log.d(TAG, "== impl.onStatusReaderUpdated() ==");
        Log.d(TAG, "isReaderConnected ? " + isReaderConnected);
    }

    private void showLayoutForRequestCVV(final TransactionData td)
    {
        Log.d(TAG, "== showLayoutForRequestCVV() ==");

        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Dialog dialog = buildSwipedCardDialog(td);
                dialog.show();
            }

        });
    }

    private Dialog buildSwipedCardDialog(final TransactionData td)
    {
        Log.d(TAG, "== buildSwipedCardDialog() ==");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Constants.MSG_SWIPED_CARD);
        // A fresh view is inflated for each dialog, which also rebinds etCVV to that dialog's CVV
        // field.
        builder.setView(getPopulatedSwipedView(td));
        builder.setPositiveButton(Constants.MSG_LABEL_SEND_TRANSACTION, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // With an empty CVV the transaction is not sent, and the card's dialog asks again.
                if (!etCVVIsEmpty()) {
                    //si pidio CVV2 se debe agregar al TD
                    td.setCVV(etCVV.getText().toString());
                    // An AsyncTask instance can be executed only once, so each send creates a new
                    // task.
                    new SendTransactionDataAsynkTask().execute(td);

                    dialog.dismiss();
                } else {
                    Toast.makeText(Sale.this, "Capture el CVV", Toast.LENGTH_SHORT).show();
                    // Builds a new dialog with a new, empty CVV field for the same card data.
                    showLayoutForRequestCVV(td);
                }
            }
        });

        builder.setNegativeButton(Constants.MSG_LABEL_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Cancelling only closes the dialog; no purchase is sent.
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    private boolean etCVVIsEmpty()
    {
        boolean result = "".equals(etCVV.getText().toString());

        Log.d(TAG, "== etCVVIsEmpty() ==");
        Log.d(TAG, "   result --> " + result);

        return result;
    }

    private View getPopulatedSwipedView(TransactionData td)
    {
        Log.d(TAG, "== getPopulatedSwipedView() ==");

        // Inflated without a parent; the dialog attaches it through setView.
        View v = getLayoutInflater().inflate(R.layout.dlg_swiped, null);
        setSwipedViewFields(td, v);

        return v;
    }

    private void setSwipedViewFields(TransactionData td, View v)
    {
        Log.d(TAG, "== setSwipedViewFields() ==");

        TextView tvCardNumber = (TextView) v.findViewById(R.id.tvCardNumber);
        TextView tvExpirationDate = (TextView) v.findViewById(R.id.tvExpirationDate);
        etCVV = (EditText) v.findViewById(R.id.etCVV);

        tvCardNumber.setText(td.getMaskedPAN());
        tvExpirationDate.setText(td.getExpirationDateEx());
    }

    private TransactionDataResult buildTransactionDataResultForMobileResponse(	MobileResponse mobileResponse,
                                                                       TransactionData td)
    {
        Log.d(TAG, "== buildTransactionDataResultForMobileResponse() ==");

        TransactionDataResult result = new TransactionDataResult();
        // The response fields are filled first and the card fields second; the two steps set
        // different fields of the result.
        setMobileResponseToTransactionDataResult(result, mobileResponse);
        setTransactionDataToTransactionDataResult(result, td);

        return result;
    }

    private void setTransactionDataToTransactionDataResult(TransactionDataResult result, TransactionData td)
    {
        Log.d(TAG, "== setTransactionDataToTransactionDataResult() ==");

        result.setTransactionID(td.getTransactionID());
        result.setMaskedPAN(td.getMaskedPAN());
        result.setAmount(td.getAmount());
    }

    private void setMobileResponseToTransactionDataResult( TransactionDataResult result,
                                                            MobileResponse mobileResponse)
    {
        Log.d(TAG, "== setMobileResponseToTransactionDataResult() ==");

        // The response code decides the branch: approval parses printing info, and anything else
        // keeps the description as error text.
        result.setResponseCode(mobileResponse.getResponseCode());

        if (result.getResponseCode() == Constants.RESULT_OK) {
            setPrintingInfoToTransactionDataResult(mobileResponse, result);
        } else {
            result.setResponseCodeDescription(mobileResponse.getDescription());
        }

    }

    private void setPrintingInfoToTransactionDataResult(MobileResponse mobileResponse, TransactionDataResult result)
    {
        Log.d(TAG, "== setPrintingInfoToTransactionDataResult() ==");
        PrintingInfo info = new PrintingInfo();
        // On approval the description is parsed as JSON into PrintingInfo.
        info.fromJSON(mobileResponse.getDescription());

        result.setAuthorizationNumber(mobileResponse.getAuthorizationNumber());
        result.setIssuerName(info.getIssuerName());
        result.setTracingNumber(info.getTracingNumber());
        result.setProductName(info.getProductName());
        result.setProductType(info.getProductType());
        result.setBatNumberInternal(info.getBatNumberInternal());
    }

    private class SendTransactionDataAsynkTask extends AsyncTask<TransactionData, Void, MobileResponse>
    {

        /**
         * Built when the task is constructed in the dialog's click handler, on the main thread.
         */
        private final ProgressDialog progressDialog = new ProgressDialog(Sale.this);
        /**
         * Carries the card data from doInBackground to onPostExecute, so the result shows the data
         * actually sent, including data replaced by the Infinite configuration step.
         */
        TransactionData transactionDataAsyncTask;

        @Override
        protected void onPreExecute()
        {
            Log.d(TAG, "== SendTransactionDataAsynkTask.onPreExecute() ==");
            progressDialog.setTitle(Constants.MSG_TITLE_PROCESSING);
            progressDialog.setMessage(Constants.MSG_WAITING_AUTHORIZATION);
            progressDialog.show();
        }

        @Override
        protected MobileResponse doInBackground(TransactionData... params)
        {
            Log.d(TAG, "== SendTransactionDataAsynkTask.doInBackground() ==");

            // Only the first argument is used.
            transactionDataAsyncTask = params[0];
            // With CapX on, a swipe on the Infinite reader goes with its tokens, built now that
            // the CVV is known, instead of clear track II.
            if (SHAUtils.bCapx && getReader() instanceof InfiniteReaderImpl) {
                transactionDataAsyncTask = InfiniteReaderImpl.getCurrent().getConfigDevice(transactionDataAsyncTask);
            }

            // The preferred reader must be a GenericReader for this cast; the purchase call blocks
            // on this worker thread.
            return ((GenericReader) getReader()).getSwitchConnector().doPurchase(transactionDataAsyncTask);
        }

        @Override
        protected void onPostExecute(MobileResponse result)
        {
            Log.d(TAG, "== SendTransactionDataAsynkTask.onPostExecute() ==");

            // Dismisses the progress dialog only if it is still showing before the result is
            // shown.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            TransactionDataResult tdr = buildTransactionDataResultForMobileResponse(result, transactionDataAsyncTask);

            showTransactionDataResult(tdr);
        }

    }

}
