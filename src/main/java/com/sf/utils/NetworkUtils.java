/*
 * Caches the device's Wi-Fi MAC address in a static field shared by every caller. getMACAddress
 * asks the system Wi-Fi service only while the cache is null, then returns the cached value. On
 * any failure it stores an empty string, which stops further lookups. overrideMACAddress replaces
 * the cache directly. The public buildConfigDebug flag only controls debug logging.
 */
package com.sf.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

public class NetworkUtils {

    //*************************************************************************************************
    //                                         ATTRIBUTES
    //*************************************************************************************************

    //Tag used to log messages
    private static final String TAG = NetworkUtils.class.getSimpleName();
    //Mac address
    private static String macAddress;
    //To display logs
    public static boolean buildConfigDebug = false;


    //*************************************************************************************************
    //                                         PUBLIC METHODS
    //*************************************************************************************************


    public static String getMACAddress(Context context) {

        // Logs only when buildConfigDebug is true, so release behaviour is the same with or
        // without these lines.
        if(buildConfigDebug) Log.d(TAG, "== getMACAddress() ==");
        try{
            // If getMacAddress returned null earlier, the cache stays null and this call queries
            // the service again.
            if (macAddress == null) {
                //Obtain wifiManager from the system service
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                //Obtain wifiInfo from wifiManager
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                //Obtain macAddress from wifiInfo
                if(buildConfigDebug) Log.d(TAG, "--> " + wifiInfo.getMacAddress());
                macAddress = wifiInfo.getMacAddress();
            }
        }catch (Exception e){
            Toast.makeText(context, "E R R O R al obtener la mac address", Toast.LENGTH_LONG).show();
            // Storing "" instead of null means later calls return "" without retrying, until
            // overrideMACAddress(null) clears it.
            macAddress = "";
        }

        // Can be null when the service reported no address, or "" after a failure.
        return macAddress;

    }//getMACAddress

    /**
     * Any value set here is returned by every later getMACAddress call; null forces a fresh system
     * lookup.
     */
    public static void overrideMACAddress(String newMACAddress) {
        macAddress = newMACAddress;
    }//overrideMACAddress

}//NetworkUtils
