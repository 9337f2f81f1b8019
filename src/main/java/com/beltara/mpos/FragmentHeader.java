/*
 * Header bar with a back button and a reader status button, whose image tracks a card reader
 * plugged into the headset jack. While attached, it listens for headset plug broadcasts. A plug
 * with a microphone asks the Infinite reader for its status after a short delay, and
 * onStatusReader turns the reported level into an image and tells the host. An unplug shows the
 * disconnected image and a toast at once. The host activity must implement HeaderListener, and
 * onDetach unregisters the receiver and drops any pending update.
 */
package com.beltara.mpos;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.sf.upos.reader.HALReaderCallback;
import com.sf.upos.reader.IHALReader;
import com.sf.upos.reader.ReaderMngr;
import com.sf.upos.reader.StatusReader;
import com.sf.upos.reader.TransactionData;
import com.sf.upos.reader.TransactionDataResult;
import com.sf.upos.reader.infinite.InfiniteReaderImpl;

import java.util.Map;

public class FragmentHeader extends Fragment implements HALReaderCallback {

    private static final String TAG = FragmentHeader.class.getSimpleName();
    /**
     * Created with the fragment and reused across attaches; its Handler holds the pending status
     * update.
     */
    private final HeadsetReceiver mHeadsetReceiver = new HeadsetReceiver();
    private HeaderListener listener;
    private Button btnBack;
    private Button btnStatusReader;

    public interface HeaderListener {
        void onClickBackButton();
        void onStatusReaderUpdated(boolean stateReader);
    }

    public FragmentHeader() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "== onCreateView() ==");
        return setAndConfigView(inflater, container);
    }

    private View setAndConfigView(LayoutInflater inflater, ViewGroup container) {
        Log.d(TAG, "== setAndConfigView() ==");
        View view = inflater.inflate(R.layout.fragment_header, container, false);
        configView(view);
        return view;
    }

    private void configView(View view) {
        Log.d(TAG, "== configView() ==");
        setControls(view);
        setupControls();
    }

    private void setControls(View view) {
        Log.d(TAG, "== setControls() ==");
        btnBack = (Button) view.findViewById(R.id.btn_Back);
        btnStatusReader = (Button) view.findViewById(R.id.btnReaderStatus);
    }

    private void setupControls() {
        Log.d(TAG, "== setupControls() ==");
        setupBackButton();
    }

    private void setupBackButton() {
        Log.d(TAG, "== setupBackButton() ==");
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back handling is left to the host activity.
                listener.onClickBackButton();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "== onAttach() ==");
        super.onAttach(activity);
        validateHeaderListener(activity);
        // The receiver is registered on the activity, not on the fragment. ACTION_HEADSET_PLUG is
        // sticky, so the current jack state is delivered right after registration.
        activity.registerReceiver(this.mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "== onDetach() ==");
        super.onDetach();
        ((Activity)listener).unregisterReceiver(this.mHeadsetReceiver);
        // Drops any delayed status request so none runs after detach. The receiver was just
        // unregistered from listener, which is the same activity it was registered on in onAttach.
        mHeadsetReceiver.mHandler.removeCallbacksAndMessages(null);
    }

    private void validateHeaderListener(Activity activity) {
        Log.d(TAG, "== validateHeaderListener() ==");
        try {
            // Fails at attach time, with a clearer message, when the host does not implement
            // HeaderListener.
            listener = (HeaderListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement HeaderListener");
        }
    }

    private void updateReaderState(final boolean readerIsConnected) {
        Log.d(TAG, "== updateReaderState() ==");
        if (readerIsConnected) {
            // Asks the reader registered under the Infinite hardware name for its status, passing
            // 10000 and this fragment as the callback. onStatusReader is the method here that
            // handles a status.
            IHALReader rdr = ReaderMngr.getReader(InfiniteReaderImpl.HARDWARE_NAME);
            rdr.getStatusReader((Activity) listener, 10000, FragmentHeader.this);
        } else {
            // A disconnect sends no status request: the image and the toast are set directly. This
            // runs through the receiver's Handler, not from a reader callback.
            btnStatusReader.setBackgroundResource(R.drawable.lector_desconectado);
            Toast.makeText((Activity) listener, "Lector fue Desconectado", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onFinishedInit(Map<String, String> map) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onFinishedTransaction(final TransactionDataResult transactionDataResult) {
        Log.d(TAG, "== onFinishedTransaction() ==");
    }

    @Override
    public TransactionDataResult onBrokenTransaction(final String sBrokenTransactionId) {
        Log.d(TAG, "== onBrokenTransaction() ==");
        // Returns an empty result object for any broken transaction id.
        return new TransactionDataResult();
    }

    @Override
    public void onSwipedCard(final TransactionData transactionData) {
        Log.d(TAG, "== onSwipedCard() ==");
    }

    @Override
    public void onTestResult(final boolean readerError) {
        Log.d(TAG, "== onTestResult() ==");
    }

    @Override
    public void onStatusReader(final StatusReader statusReader) {
        // Only a non-null status with a level above 80 counts as connected. A null status or a
        // level of 80 or below reports false, and the button shows it disconnected or discharged.
        boolean readerIsConnected = false;
        int image = R.drawable.lector_desconectado;
        if (statusReader == null) {
            Log.d(TAG, "poner la imagen de lector desconectado");
        } else {
            int readerIndicator = statusReader.getLevel();
            if (readerIndicator > 80) {
                Log.d(TAG, "poner imagen de lector conectado");
                readerIsConnected = true;
                image = R.drawable.lector_ok;
            } else {
                Log.d(TAG, "poner imagen de que el lector necesita carga");
                image = R.drawable.lector_descargado;
            }
        }
        // Copied to a final local so the Runnable can read it. runOnUiThread puts the button
        // change on the UI thread whichever thread calls back, while the listener call below runs
        // on the calling thread.
        final int readerImage = image;
        ((Activity) listener).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnStatusReader.setBackgroundResource(readerImage);
            }
        });
        listener.onStatusReaderUpdated(readerIsConnected);
    }

    private class HeadsetReceiver extends BroadcastReceiver {

        private final Handler mHandler = new Handler();

        @Override
        public void onReceive(Context context, Intent intent) {
            // A reader counts as connected only when the jack reports it is plugged in and has a
            // microphone, each extra being 1. A plug without a microphone is handled as a
            // disconnection.
            boolean plugged = intent.getIntExtra("state", 0) == 1;
            boolean hasMic = intent.getIntExtra("microphone", 0) == 1;
            final boolean connected = plugged && hasMic;
            // The state delivered at registration is no disconnection: the button already shows
            // the reader disconnected.
            if (!connected && isInitialStickyBroadcast()) {
                return;
            }
            // Only the latest event acts: a plug followed by an unplug within 500 ms cancels the
            // pending status request, and the disconnect is shown right away.
            mHandler.removeCallbacksAndMessages(null);
            // A connection waits 500 ms before querying the reader, while a disconnection is shown
            // with no delay.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateReaderState(connected);
                }
            }, connected ? 500 : 0);
        }
    }
}
