/*
 * Base for the per-card-kind processors that CardTypeProcessorManager creates: process gets the
 * switch connector, the audio reader, the request and callback and returns the result; the manager
 * sets buildConfigDebug.
 */
package com.sf.upos.reader.infinite;

import com.datecs.audioreader.AudioReader;
import com.sf.connectors.ISwitchConnector;
import com.sf.upos.reader.HALReaderCallback;
import com.sf.upos.reader.TransactionDataRequest;
import com.sf.upos.reader.TransactionDataResult;

/**
 * Reads one kind of card and carries its transaction to the switch.
 */
abstract class CardTypeProcessor {

    boolean buildConfigDebug;

    public abstract TransactionDataResult process(ISwitchConnector switchConnector, AudioReader reader,
                                                  TransactionDataRequest request, HALReaderCallback readerCallback);
}
