/*
 * Gives static access to the app's default SharedPreferences for the user name and a rolling
 * transaction counter. setContext must run before any getter, because prefs stays null until then.
 */
package com.beltara.mpos;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.datecs.audioreaderemv.util.StringUtils;
import com.sf.connectors.ConnectorMngr;
import com.sf.upos.reader.ReaderMngr;

public class AppPreferences {
    public static final String PREFS_USER = "user";
    public static final String PREFS_READER = "reader";
    private static final String PREFS_TRANSACTION_SEQUENCE = "transaction_sequence";
    private static SharedPreferences prefs;
    public static final String PREFS_TARGET = "SwitchWebServicesURL";

    public static final String PREFS_DEF_VALUE_USER = "demo";
    public static final String PREFS_DEF_VALUE_TARGET = "203.0.113.10:8080";
    public static final String PREFS_DEF_VALUE_READER = "Infinite";
    
    public static void setContext(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getUser() {
        return prefs.getString(PREFS_USER, "");
    }
    
    public static String getNewTransactionID() {
        int transactionID = prefs.getInt(PREFS_TRANSACTION_SEQUENCE, 0);
        // The counter wraps within six digits: a stored 41 yields 42, and a stored 999999 yields
        // 0. commit writes synchronously, so the next call reads the new value.
        transactionID = (transactionID + 1) % 1000000;
        prefs.edit().putInt(PREFS_TRANSACTION_SEQUENCE, transactionID).commit();
        // The number is passed to padLeft with width 6 and fill character '0'.
        return StringUtils.padLeft(Integer.toString(transactionID), 6, '0');
    }

    /**
     * Runs once, when the class is first loaded, and passes this build's debug flag to the reader
     * and connector managers.
     */
    static
    {
        ReaderMngr.setBuildConfigDebug(BuildConfig.DEBUG);
        ConnectorMngr.setBuildConfigDebug(BuildConfig.DEBUG);
    }

}
