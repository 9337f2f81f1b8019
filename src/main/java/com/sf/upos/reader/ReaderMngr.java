/*
 * Caches readers by hardware name in a static map. getReader builds a reader on its first request,
 * wires in the shared connector and the current debug flag, then stores it. Both public methods
 * synchronize on the class, so no two threads touch the map and the flag at once.
 */
package com.sf.upos.reader;

import com.sf.connectors.ConnectorMngr;
import com.sf.upos.reader.idtech.IDTechReaderImpl;
import com.sf.upos.reader.infinite.InfiniteReaderImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one reader per hardware name, created on first request, so every caller works with the
 * reader that runs. An unknown name gives null.
 */
public class ReaderMngr {

    private static final Map<String, IHALReader> readers = new HashMap<>();
    private static boolean buildConfigDebug;

    public static synchronized IHALReader getReader(String hardwareName) {
        IHALReader reader = readers.get(hardwareName);
        // A null from createReader is not cached, so an unknown name is tried again on every call.
        if (reader == null) {
            reader = createReader(hardwareName);
            if (reader != null) {
                ((GenericReader) reader).switchConnector = ConnectorMngr.getSwitchConnector();
                reader.setBuildConfigDebug(buildConfigDebug);
                readers.put(hardwareName, reader);
            }
        }
        return reader;
    }

    /**
     * Kept for readers created later, and handed to those that exist.
     */
    public static synchronized void setBuildConfigDebug(boolean isDebug) {
        buildConfigDebug = isDebug;
        for (IHALReader reader : readers.values()) {
            reader.setBuildConfigDebug(isDebug);
        }
    }

    private static IHALReader createReader(String hardwareName) {
        if (InfiniteReaderImpl.HARDWARE_NAME.equals(hardwareName)) {
            return new InfiniteReaderImpl();
        }
        // Both hardware names share one class; the name is passed to its constructor.
        if (IDTechReaderImpl.HARDWARE_NAME_AUDIO.equals(hardwareName) || IDTechReaderImpl.HARDWARE_NAME_USB.equals(hardwareName)) {
            return new IDTechReaderImpl(hardwareName);
        }
        return null;
    }
}
