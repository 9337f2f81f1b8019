/*
 * Stand-in for the audio-jack card reader SDK (not served by any registry); see AudioReader.
 */
package com.datecs.audioreader;

import java.io.IOException;

/**
 * An error the reader itself reported, with its status code.
 */
public class AudioReaderException extends IOException {

    private final int statusCode;

    public AudioReaderException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
