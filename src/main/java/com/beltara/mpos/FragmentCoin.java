/*
 * Lists the coins from CoinData and lets the user pick one and type an amount for it. Tapping a
 * row makes that coin the current one and caches its amount TextView. The host then forwards
 * keypad input through keyPressed, deleteKeyPressed and clearKeyPressed; these edit the coin's
 * KeyboardValue, refresh the row and report the sum of all balances through CoinListener. A key
 * that pushes the amount over the coin's available limit is undone. The host activity must
 * implement CoinListener, and a row must be tapped before any key method, since currentCoin and
 * tvAmount start null.
 */
package com.beltara.mpos;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltara.adapters.CoinAdapter;
import com.beltara.domain.Coin;
import com.beltara.domain.CoinData;

import java.util.List;

public class FragmentCoin extends ListFragment {

    private static final String TAG = FragmentCoin.class.getSimpleName();
    /**
     * Each fragment instance gets its own Coin objects. The adapter shows this same list, so
     * changes to balance and selection reach the rows.
     */
    private final List<Coin> coins = new CoinData().getCoins();
    private TextView tvAmount;
    private TextView tvAvailable;
    /**
     * The row view that last got the yellow border; it is cleared when another row is tapped.
     */
    private View previous;
    private Coin currentCoin;
    private CoinListener listener;

    public interface CoinListener {
        void onTotalAmountChange(Double total);
    }

    public FragmentCoin() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "== onCreateView() ==");
        return setAndConfigView(inflater, container);
    }

    private View setAndConfigView(LayoutInflater inflater, ViewGroup container) {
        Log.d(TAG, "== setAndConfigView() ==");
        return inflater.inflate(R.layout.fragment_coin, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "== onCreate() ==");
        super.onCreate(savedInstanceState);
        CoinAdapter adapter = new CoinAdapter(getActivity(), R.layout.item_coin, this.coins);
        setListAdapter(adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "== onAttach() ==");
        super.onAttach(activity);
        validateCoinListener(activity);
    }

    private void validateCoinListener(Activity activity) {
        Log.d(TAG, "== validateCoinListener() ==");
        try {
            // Fails at attach time, with a clearer message, when the host does not implement
            // CoinListener.
            listener = (CoinListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement CoinListener");
        }
    }

    private void calculateTotal() {
        Log.d(TAG, "== calculateTotal() ==");
        Double total = 0d;
        for (Coin coin : coins) {
            // The first character of getValueForDouble() is dropped before parsing, so "$12.50"
            // adds 12.5. Text that fails to parse throws NumberFormatException.
            total += Double.parseDouble(coin.getBalance().getValueForDouble().substring(1));
        }
        Log.d(TAG, "total --> "  + total);
        listener.onTotalAmountChange(total);
    }

    public void keyPressed(String keyValue) {
        Log.d(TAG, "== keyPressed() ==");
        Log.d(TAG, "keyValue --> " + keyValue);
        currentCoin.getBalance().numberKeyPressed(keyValue);
        // When the new amount is over the limit, availableIsReached has already undone the key, so
        // the display and the total stay as they were.
        if (!availableIsReached()) {
            tvAmount.setText(currentCoin.getBalance().getValue());
            calculateTotal();
        }
    }

    private boolean availableIsReached() {
        Log.d(TAG, "== availableIsReached() ==");
        boolean result = false;
        // With no limit to check, the key always stands.
        if (currentCoin.getAvailable() == null) {
            Log.d(TAG, "coin has not available : " + currentCoin.getName());
        } else {
            try {
                Double available = Double.parseDouble(currentCoin.getAvailable());
                Double amount = Double.parseDouble(currentCoin.getBalance().getValueForDouble().substring(1));
                Log.d(TAG, "available --> " + available);
                Log.d(TAG, "amount --> " + amount);
                Log.d(TAG, "result --> " + (amount >= available));
                // The comparison is strict: with available 100, an amount of 100 is kept, while
                // 150 is rolled back by one delete key press and a toast.
                if (amount.doubleValue() > available.doubleValue()) {
                    currentCoin.getBalance().deleteKeyPressed();
                    Toast.makeText(getActivity(), "La cantidad sobrepasa el disponible", Toast.LENGTH_SHORT).show();
                }
                result = amount.doubleValue() > available.doubleValue();
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getMessage());
                // A non-numeric available or balance stops with a RuntimeException that names the
                // coin.
                throw new RuntimeException("Error en los datos de la moneda : " + currentCoin.getName());
            }
        }
        return result;
    }

    public void deleteKeyPressed() {
        Log.d(TAG, "== deleteKeyPressed() ==");
        currentCoin.getBalance().deleteKeyPressed();
        tvAmount.setText(currentCoin.getBalance().getValue());
        calculateTotal();
    }

    public void clearKeyPressed() {
        Log.d(TAG, "== clearKeyPressed() ==");
        currentCoin.getBalance().clear();
        tvAmount.setText(currentCoin.getBalance().getValue());
        calculateTotal();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(TAG, "== onListItemClick ==");
        super.onListItemClick(l, v, position, id);
        // The model flag moves too, so the adapter redraws the border on the right row when rows
        // are rebuilt.
        if (currentCoin != null) {
            currentCoin.setSelected(false);
        }
        currentCoin = this.coins.get(position);
        currentCoin.setSelected(true);
        tvAmount = (TextView) v.findViewById(R.id.tvAmount);
        tvAvailable = (TextView) v.findViewById(R.id.tvAvailable);
        // Clean the border of previous item
        if (previous != null) {
            previous.setBackgroundResource(0);
        }
        v.setBackgroundResource(R.drawable.border_yellow);
        previous = v;
    }

}
