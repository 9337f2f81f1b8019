/*
 * Shared state of every reader: the debug flag and the connector through which it reaches the
 * switch.
 */
package com.sf.upos.reader;

import com.sf.connectors.ISwitchConnector;

/**
 * Base of the readers. ReaderMngr hands each reader the switch connector when it creates it, so
 * the connector is set before any reader operation runs.
 */
public class GenericReader {

    protected boolean buildConfigDebug;
    /**
     * Assigned directly by ReaderMngr from this package; a reader built any other way leaves it
     * null.
     */
    protected ISwitchConnector switchConnector;

    public void setBuildConfigDebug(boolean buildConfigDebug) {
        this.buildConfigDebug = buildConfigDebug;
    }

    public ISwitchConnector getSwitchConnector() {
        return switchConnector;
    }
}
