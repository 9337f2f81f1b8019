/*
 * Builds the fixed set of five coins that FragmentCoin lists, each with a fresh "$ " balance.
 * Debito and Amex Reward get a null available, so they have no limit, and the others are capped at
 * 100, 200 and 1000. Each instance creates its own Coin objects.
 */
package com.beltara.domain;

import com.beltara.utils.KeyboardValue;

import java.util.ArrayList;
import java.util.List;

public class CoinData {
    private final List<Coin> coins;

    public CoinData() {
        this.coins = new ArrayList<Coin>();
        addItem(new Coin("Debito", new KeyboardValue("$ "), null));
        addItem(new Coin("Despensa", new KeyboardValue("$ "), "100"));
        addItem(new Coin("VIPPs", new KeyboardValue("$ "), "200"));
        addItem(new Coin("Abarrotes Rey Platinum", new KeyboardValue("$ "), "1000"));
        addItem(new Coin("Amex Reward", new KeyboardValue("$ "), null));
    }

    public List<Coin> getCoins() {
        return coins;
    }

    private void addItem(Coin coin) {
        coins.add(coin);
    }
}
