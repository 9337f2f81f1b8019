/*
 * Gives every caller the same HttpSwitchConnector, built when the class loads, and passes the
 * debug flag on to it.
 */
package com.sf.connectors;

/**
 * Holds the one switch connector that the readers are handed.
 */
public class ConnectorMngr {

    private static final HttpSwitchConnector connector = new HttpSwitchConnector();

    public static ISwitchConnector getSwitchConnector() {
        return connector;
    }

    public static void setBuildConfigDebug(boolean isDebug) {
        connector.setBuildConfigDebug(isDebug);
    }
}
