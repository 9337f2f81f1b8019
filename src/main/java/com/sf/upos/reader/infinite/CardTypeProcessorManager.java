/*
 * Waits for the reader to report a card, picks the CardTypeProcessor for that kind of card, and
 * copies the process-wide debug flag into it.
 */
package com.sf.upos.reader.infinite;

import com.datecs.audioreader.AudioReader;

import java.io.IOException;

/**
 * Tells an inserted chip card from a swiped one and gives the processor for it.
 */
class CardTypeProcessorManager {

    /**
     * Copied into each processor only when it is created, so setBuildConfigDebug only affects
     * processors made after the call.
     */
    private static boolean buildConfigDebug;

    static void setBuildConfigDebug(boolean isDebug) {
        buildConfigDebug = isDebug;
    }

    /**
     * Waits up to waitMillis for a card; null when none was presented.
     */
    static CardTypeProcessor getCardTypeProcessor(AudioReader reader, int waitMillis) throws IOException {
        CardTypeProcessor processor;
        // Only an inserted or a swiped card gives a processor; a timeout or any other result gives
        // null.
        switch (reader.waitForCard(waitMillis)) {
            case AudioReader.CARD_INSERTED:
                processor = new CardTypeProcessorICC();
                break;
            case AudioReader.CARD_SWIPED:
                processor = new CardTypeProcessorMagnetic();
                break;
            default:
                return null;
        }
        processor.buildConfigDebug = buildConfigDebug;
        return processor;
    }
}
