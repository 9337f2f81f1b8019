/*
 * Calls the static ReaderMngr.getReader with three names it should know and one it should not.
 * Readers are compared by identity, so the lookup's cache is what gets checked, not equality.
 */
package com.sf.upos.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * One reader per hardware name, handed the one switch connector; none for an unknown name.
 */
public class ReaderMngrTest {

    @Test
    public void keepsOneReaderPerHardwareNameAndNoneForAnUnknownOne() {
        IHALReader infinite = ReaderMngr.getReader("infinite");
        assertSame(infinite, ReaderMngr.getReader("infinite"));
        assertEquals("infinite", infinite.getHardwareName());
        assertEquals("idtech", ReaderMngr.getReader("idtech").getHardwareName());
        assertEquals("idtech_usb", ReaderMngr.getReader("idtech_usb").getHardwareName());
        assertNotSame(ReaderMngr.getReader("idtech"), ReaderMngr.getReader("idtech_usb"));
        // Both casts take for granted that these readers are GenericReader instances; any other
        // class fails here with ClassCastException rather than an assertion message.
        assertSame(((GenericReader) infinite).getSwitchConnector(), ((GenericReader) ReaderMngr.getReader("idtech")).getSwitchConnector());
        assertNull(ReaderMngr.getReader("magtek"));
    }
}
