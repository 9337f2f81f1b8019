/*
 * Mutable model of one payment coin: a display name, a KeyboardValue holding the amount typed for
 * it, an available limit as text, and a selection flag. A null available means no limit:
 * CoinAdapter hides the label and FragmentCoin skips the limit check.
 */
package com.beltara.domain;

import com.beltara.utils.KeyboardValue;

public class Coin {
    private String name;
    private KeyboardValue balance;
    private String available;
    /**
     * False until setSelected is called, and CoinAdapter draws the yellow border from it.
     */
    private boolean isSelected;

    public Coin(String name, KeyboardValue balance, String available) {
        this.name = name;
        this.balance = balance;
        this.available = available;
    }

    /**
     * Starts with available "0.00", so FragmentCoin would reject any amount above zero.
     */
    public Coin(String name) {
        this.name = name;
        this.balance = new KeyboardValue("$");
        this.available = "0.00";
    }

    public Coin(KeyboardValue balance, String available) {
        this.name = "not defined";
        this.balance = balance;
        this.available = available;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public KeyboardValue getBalance() {
        return balance;
    }

    public void setBalance(KeyboardValue balance) {
        this.balance = balance;
    }

    public String getAvailable() {
        return available;
    }

    public void setAvailable(String available) {
        this.available = available;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
