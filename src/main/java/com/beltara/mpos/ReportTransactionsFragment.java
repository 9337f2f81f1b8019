/*
 * Queries the current user's transactions, filtered by type, and shows them in a grid with five
 * cells per transaction. The host activity must implement ReportTransactionListener: it is
 * captured in onAttach, supplies the preferred type and whether the spinner is editable, and
 * receives the tapped transaction. Execute clears the previous result and runs
 * ReportTransactionsTask, which calls the reader's switch connector in the background. On success,
 * the task turns the JSON held in the response description into grid cells. hmCurrentResult maps
 * each grid row to its AuthDetail so that a tapped cell resolves back to a transaction.
 */
package com.beltara.mpos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Spinner;

import com.beltara.utils.Constants;
import com.sf.upos.reader.GenericReader;
import com.sf.upos.reader.IHALReader;
import com.sf.upos.reader.ReaderMngr;
import com.sf.upos.reader.TransactionDataRequest;
import com.sf.upos.reader.TransactionDataResult;
import com.sf.upos.reader.infinite.InfiniteReaderImpl;

import java.util.Arrays;
import java.util.HashMap;

import ralmelin.mobile.messaging.AuthDetail;
import ralmelin.mobile.messaging.AuthDetailList;

public class ReportTransactionsFragment extends Fragment {
	private static final String ARG_POSITION = "position";
	private static final String TAG = ReportTransactionsFragment.class.getSimpleName();
    /**
     * Starts at -1, is restored from ARG_POSITION in onCreateView and is written back in
     * onSaveInstanceState.
     */
    private int currentPosition = -1;
    private GridView gvHeader, gvDetail;
    private Button btnExecute;
    private Spinner spTransactionType;
    private Context context;
    private ReportTransactionListener invoker;
    /**
     * Request key derived from the spinner label by getTransactionTypeKey and read when the report
     * request is built.
     */
    private String transactionType;
    /**
     * Maps row number to AuthDetail for the rows currently in gvDetail; it is replaced with an
     * empty map on every execute and filled while the result is rendered.
     */
    private HashMap<Integer, AuthDetail> hmCurrentResult;
    
    public enum TransactionTypeEnum {Todas, Ventas, Cancelaciones, Devoluciones } 
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			currentPosition = savedInstanceState.getInt(ARG_POSITION);
		}

        Log.d(TAG, "== onCreateView() ==");
        Log.d(TAG, "   currentPosition --> " + currentPosition);

		return setAndConfigView(inflater, container);
	}

	private View setAndConfigView(LayoutInflater inflater, ViewGroup container) {
        Log.d(TAG, "== setAndConfigView() ==");
        View v = inflater.inflate(R.layout.report_transactions_view, container, false);
    	configView(v);
        return v;
	}    
        
    private void configView(View v) {
        Log.d(TAG, "== configView() ==");
        // The view's context is kept for adapters, dialogs, preferences and the reader connector
        // used later.
        this.context = v.getContext();
        setControls(v);
        // Views must be looked up before setupControls wires them.
        setupControls();
    }

	private void setControls(View v) {
        Log.d(TAG, "== setControls() ==");
        spTransactionType = (Spinner) v.findViewById(R.id.spTransactionType);
        Log.d(TAG, "spTransactionType == null ? " + (spTransactionType == null));
        btnExecute = (Button) v.findViewById(R.id.btnExecute);
        gvDetail = (GridView) v.findViewById(R.id.gvDetail);
        gvHeader = (GridView) v.findViewById(R.id.gvHeader);
    }

	private void setupControls() {
        Log.d(TAG, "== setupControls() ==");
		setupSpTransactionType();
        setupBtnExecute();
		setupGvHeader();
		setupGvDetail();
    }

	private void setupGvDetail() {
        Log.d(TAG, "== setupGvDetail() ==");
		// A cell position maps back to its row by integer division, so tapping cell 7 gives row 7
		// / 5 = 1, the second transaction. A position with no map entry yields null.
		gvDetail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        Log.d(TAG, "== gvDetail.setOnItemClickListener() ==");
		        Log.d(TAG, "   position --> " + position);
		        // each row of the grid spans 5 cells
		        invoker.onTransactionSelected(hmCurrentResult.get(position / 5));
		    }
		});
	}

	private void setupGvHeader() {
        Log.d(TAG, "== setupGvHeader() ==");
        gvHeader.setAdapter(new ArrayAdapter<String>(this.context, R.layout.grid_titles, Constants.arrHeader));
	}

	private void setupBtnExecute() {
        Log.d(TAG, "== setupBtnExecute() ==");
        btnExecute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Log.d(TAG, "== btnExecute.onClick() ==");
		        // Aqui limpiar HashMap, y la grilla que lo muestra
		        hmCurrentResult = new HashMap<Integer,AuthDetail>(); 
		        gvDetail.setAdapter(null);
				// The task reads transactionType when it builds its request in the background.
				new ReportTransactionsTask().execute();
			}
		});

	}

	private void setupSpTransactionType() {
        Log.d(TAG, "== setupSpTransactionType() ==");
        setupSpTransactionTypeAdapter();
		// The adapter must exist before the value step looks positions up in it. The listener is
		// attached before the preferred value is selected, so that selection is recorded in
		// transactionType.
		setupSpTransactionTypeListener();
		setupSpTransactionTypeValue();
		setupSpTransactionTypeEnabled();
	}

	private void setupSpTransactionTypeValue() {
        Log.d(TAG, "== setupSpTransactionTypeValue() ==");
        Log.d(TAG, "   invoker.getPreferedTransactionType() --> " + invoker.getPreferedTransactionType());
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spTransactionType.getAdapter();
        // Looks the enum constant's name up among the spinner labels, so the array resource
        // entries must match the constant names; getPosition returns -1 when none matches.
        int position = adapter.getPosition(invoker.getPreferedTransactionType().toString());
        Log.d(TAG, "   position --> " + position);
        spTransactionType.setSelection(position);
	}

	private void setupSpTransactionTypeEnabled() {
        Log.d(TAG, "== setupSpTransactionTypeEnabled() ==");
        // Hosts that return false keep the spinner fixed on their preferred type.
        spTransactionType.setEnabled(invoker.enabledGUIFilter());
	}

	private void setupSpTransactionTypeAdapter() {
        Log.d(TAG, "== setupSpTransactionTypeAdapter() ==");
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context
                                    , R.array.transaction_type_array, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Log.d(TAG, "spTransactionType == null ? " + (spTransactionType == null));
	    spTransactionType.setAdapter(adapter);
	}

	private void setupSpTransactionTypeListener() {
        Log.d(TAG, "== setupSpTransactionTypeListener() ==");
		spTransactionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		    	String selected = parent.getItemAtPosition(pos).toString();
		    	// The label is converted to the request key as soon as it is selected.
		    	transactionType = getTransactionTypeKey(selected);
		        Log.d(TAG, "== spTransactionType.onItemSelected() ==");
		        Log.d(TAG, "   transactionType --> " + transactionType);
		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		        // Another interface callback
		    }

		});
	}

	private String getTransactionTypeKey(String transactionType) {
        Log.d(TAG, "== getTransactionTypeKey() ==");
        Log.d(TAG, "   transactionType --> " + transactionType);
		// valueOf throws IllegalArgumentException when the label is not exactly one of the
		// constant names.
		TransactionTypeEnum tt = TransactionTypeEnum.valueOf(transactionType);
		String s;
		switch (tt) {
		case Todas: s=Constants.TRANSACTION_TYPE_ALL; break;
		case Ventas: s=Constants.TRANSACTION_TYPE_SALE; break;
		case Cancelaciones: s=Constants.TRANSACTION_TYPE_CANCEL; break;
		case Devoluciones: s=Constants.TRANSACTION_TYPE_REFUND; break;
		default: throw new RuntimeException("Tipo de Transaccion desconocido : " + transactionType);
		}
		return s;
	}

	@Override
	public void onStart() {
        super.onStart();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putInt(ARG_POSITION, currentPosition);
	}
	
	/**
	 * Listener interface for this fragment requirements
	 */
	public interface ReportTransactionListener {
		void onTransactionSelected(AuthDetail authorizationNumber);
		TransactionTypeEnum getPreferedTransactionType();
		boolean enabledGUIFilter();
	}
	
	@Override
	public void onAttach(Activity activity) {
        Log.d(TAG, "== onAttach() ==");
		super.onAttach(activity);
		// onAttach runs before onCreateView, so invoker is set by the time the spinner setup
		// queries it.
		validateReportTransactionListener(activity);
	}
    
    private void validateReportTransactionListener(Activity activity) {
        Log.d(TAG, "== validateReportTransactionListener() ==");
    	try {
            invoker = (ReportTransactionListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the host that lacks the interface.
            throw new ClassCastException(activity.toString() + " must implement ReportTransactionListener");
        }
	}

	private class ReportTransactionsTask extends AsyncTask<Void, Void, TransactionDataResult> {
    	ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "== ReportTransactionsTask.onPreExecute() ==");
            showDialog();
        }
        
		@Override
		protected TransactionDataResult doInBackground(Void... params) {
            Log.d(TAG, "== ReportTransactionsTask.doInBackground() ==");
			TransactionDataRequest req = builTransactionDataRequest();
	        // The connector is given the fragment's context, cast to Activity, before the report
	        // call, so that context must be an Activity.
	        IHALReader reader = ReaderMngr.getReader(InfiniteReaderImpl.HARDWARE_NAME);
	        ((GenericReader)reader).getSwitchConnector().setContext((Activity) context);
            //execute request
            return ((GenericReader)reader).getSwitchConnector().getReportTransaction(req);
		}

		@Override
		protected void onPostExecute(TransactionDataResult result) {
            Log.d(TAG, "== ReportTransactionsTask.onPostExecute() ==");
            // Rows are rendered on the UI thread before the progress dialog is dismissed.
            processResult(result);
			hideDialog();
		}
        
		private void processResult(TransactionDataResult result) {
            Log.d(TAG, "== ReportTransactionsTask.processResult() ==");
            // Success is Constants.RESULT_OK, as for the cancellation.
            if (result.getResponseCode() == Constants.RESULT_OK) { 
                processResultOK(result); 
            }
			else {
                // On failure the description is shown as the error; on success the same field
                // carries the JSON list instead.
                UiHelper.showMessageError(context, result.getResponseCodeDescription()); 
            }
		}

        private void processResultOK(TransactionDataResult result) {
            Log.d(TAG, "== ReportTransactionsTask.processResultOK() ==");
            Log.d(TAG, "   gvDetail == null ? " + (gvDetail == null));
            // Replacing the adapter swaps in the new cells that buildResultAsArray produced.
            gvDetail.setAdapter(buildGvDetailAdapter(result));
		}

		private ArrayAdapter<String> buildGvDetailAdapter(TransactionDataResult result) {
            Log.d(TAG, "== ReportTransactionsTask.buildGvDetailAdapter() ==");
            return new ArrayAdapter<String>(context, R.layout.grid_list, buildResultAsArray(result));
		}
		
		// Armar un HashMap<position grilla/5, AuthDetail>
		private String[] buildResultAsArray(TransactionDataResult result) {
            Log.d(TAG, "== ReportTransactionsTask.buildResultAsArray() ==");
            AuthDetailList lsResult = getAuthDetailList(result);
			// Five cells per transaction, so 3 transactions give a 15-cell array. Filling it with
			// empty strings keeps every cell non-null even if some are never written.
			String[] resultAsArray = new String[lsResult.getList().size() * 5];
			Arrays.fill(resultAsArray, "");
			int index = 0;
			// Rows follow the order of getOrderedList, while the array size comes from getList.
			for (AuthDetail authDetail : lsResult.getOrderedList().values()){
			    // index is a multiple of 5 at this point, so index / 5 is the row number that the
			    // click handler recovers.
			    hmCurrentResult.put(index / 5, authDetail);
			    // The RRC extension and the authorization number keep only their last 6
			    // characters.
			    resultAsArray[index++] = trunk(authDetail.getAuthorizationRRCExt(), 6);
			    resultAsArray[index++] = trunk(authDetail.getAuthorizationNumber(), 6);
			    // The remaining columns are the upper-cased status, the amount as Double.toString
			    // text and the date's toString form.
			    resultAsArray[index++] = authDetail.getStatusDescription().toUpperCase();
			    resultAsArray[index++] = Double.toString(authDetail.getAuthorizationAmount());
			    resultAsArray[index++] = authDetail.getDateTransaction().toString();
			}
			return resultAsArray;
		}

		private String trunk(String extRRC, int maxLength) {
			// Keeps the trailing maxLength characters, so "123456789" with 6 gives "456789". Null
			// becomes an empty string, and shorter strings pass through unchanged.
			if (extRRC == null)
			    extRRC = "";
			else if (extRRC.length()>maxLength)
			    extRRC = extRRC.substring(extRRC.length()-maxLength);
            return extRRC;
		}

		private AuthDetailList getAuthDetailList(TransactionDataResult result) {
            Log.d(TAG, "== ReportTransactionsTask.getAuthDetailList() ==");
            AuthDetailList lsResult = new AuthDetailList();
            // On success the response description holds the JSON list, which is parsed here into
            // the result list.
            lsResult.fromJSON(result.getResponseCodeDescription());
            Log.d(TAG, "   lsResult.size --> " + lsResult.getOrderedList().size());
			return lsResult;
		}

		private TransactionDataRequest builTransactionDataRequest() {
            Log.d(TAG, "== ReportTransactionsTask.builTransactionDataRequest() ==");
            TransactionDataRequest req = new TransactionDataRequest();
			// The context is set before AppPreferences.getUser is read below.
			AppPreferences.setContext(context);

			req.setReportDate("");
			// The all-types key is sent as an empty type; any other key is sent unchanged.
			req.setTransactionType(Constants.TRANSACTION_TYPE_ALL.equals(transactionType) ? "" : transactionType );
			req.setUser(AppPreferences.getUser());
			return req;
		}

		private void hideDialog() {
            Log.d(TAG, "== ReportTransactionsTask.hideDialog() ==");
			// Dismisses only when the dialog is still showing.
			if (progressDialog.isShowing())
			    progressDialog.dismiss();
		}

		private void showDialog() {
            Log.d(TAG, "== ReportTransactionsTask.showDialog() ==");
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(Constants.MSG_SENDING_REPORT);
            // Not cancelable, so the user cannot dismiss it while the report is loading.
            progressDialog.setCancelable(false);
            progressDialog.show();
		}
    }
}
