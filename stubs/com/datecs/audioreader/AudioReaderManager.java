/*
 * Stand-in for the audio-jack card reader SDK (not served by any registry); see AudioReader.
 */
package com.datecs.audioreader;

import android.content.Context;

import java.io.IOException;

public class AudioReaderManager {

    /**
     * Opens the reader behind the audio jack. Whether one is plugged in shows at the first command
     * sent to it, as on the device.
     */
    public static AudioReader getReader(Context context) throws IOException {
        return new AudioReader();
    }
}
