/*
 * Static registry that maps option IDs to one shared Action instance each, built once when the
 * class loads. getAction returns null for an unregistered ID, and getCollection returns the
 * registry itself, so any change made through it also affects getAction.
 */
package com.beltara.mpos.actions;

import android.util.SparseArray;

public class Actions {

    public static final int OPT_REGISTER = 1;
    public static final int OPT_SIGN = 2;

    private static final SparseArray<Action> actions = new SparseArray<>();

    static {
        actions.put(OPT_REGISTER, new RegisterAction(OPT_REGISTER));
        actions.put(OPT_SIGN, new SignAction(OPT_SIGN));
    }

    public static Action getAction(final int id) {
        return actions.get(id);
    }

    public static SparseArray<Action> getCollection() {
        return actions;
    }

}
