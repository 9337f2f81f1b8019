/*
 * Renders each Coin of the list as an item_coin row with its name, its balance text and, when set,
 * its available amount. A coin flagged selected gets the yellow border, so the highlight
 * FragmentCoin applies on click survives when rows are redrawn.
 */
package com.beltara.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beltara.domain.Coin;
import com.beltara.mpos.R;

import java.util.List;

public class CoinAdapter extends ArrayAdapter<Coin> {

    private static final String TAG = CoinAdapter.class.getSimpleName();
    private final Context context;
    /**
     * The same list is handed to the superclass, and getView reads coins from it by position, so
     * changes to these Coin objects show on the next redraw.
     */
    private final List<Coin> objects;

    public CoinAdapter(Context context, int textViewResourceId, List<Coin> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "== getView() ==");
        Log.d(TAG, "position --> " + position);

        Coin coin = objects.get(position);
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                            inflate(R.layout.item_coin, null);

        if (coin.isSelected()) {
            view.setBackgroundResource(R.drawable.border_yellow);
        } else {
            // Resource 0 clears the background, so the row of an unselected coin has no border.
            view.setBackgroundResource(0);
        }

        setupView(view, coin);

        return view;
    }

    private void setupView(View view, Coin coin) {
        Log.d(TAG, "== setupView() ==");

        TextView tvName = (TextView) view.findViewById(R.id.tvCoinName);
        tvName.setText(coin.getName());

        TextView tvAmount = (TextView) view.findViewById(R.id.tvAmount);
        tvAmount.setText(coin.getBalance().getValue());

        TextView tvAvailable = (TextView) view.findViewById(R.id.tvAvailable);
        // A null available means the coin has no limit. The label is hidden but keeps its space,
        // because INVISIBLE, unlike GONE, still takes room in the layout.
        if (coin.getAvailable() == null) {
            tvAvailable.setVisibility(View.INVISIBLE);
        } else {
            tvAvailable.setText("Disponible: $ " + coin.getAvailable());
        }
    }
}
