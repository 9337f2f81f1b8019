/*
 * Drives a Datecs audio-jack card reader for the reader framework. Each operation gets the reader
 * from AudioReaderManager, powers it on with a fixed magnetic-card setup through prepareReader,
 * does its work, then powers the reader off and closes it. Status checks and transactions run on a
 * worker thread behind a modal ProgressDialog, and their results reach the HALReaderCallback on
 * separate threads. startTransaction keeps the magnetic processor and the digits-only serial in
 * fields, and getConfigDevice later reads them to build the encrypted token string. thisActivity
 * must already be set by keysinitialize, getStatusReader or startTransaction before
 * getConfigDevice, getVersionName or updateDialog are called.
 */
package com.sf.upos.reader.infinite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;

import com.datecs.audioreader.AudioReader;
import com.datecs.audioreader.AudioReaderException;
import com.datecs.audioreader.AudioReaderManager;
import com.sf.upos.reader.GenericReader;
import com.sf.upos.reader.HALReaderCallback;
import com.sf.upos.reader.IHALReader;
import com.sf.upos.reader.ReaderMngr;
import com.sf.upos.reader.StatusReader;
import com.sf.upos.reader.TransactionData;
import com.sf.upos.reader.TransactionDataRequest;
import com.sf.upos.reader.TransactionDataResult;
import com.sf.utils.SHAUtils;
import com.sf.utils.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * Lector de tarjetas de DATECS.
 */

public class InfiniteReaderImpl extends GenericReader implements IHALReader {

    public static final String HARDWARE_NAME = "infinite";
    private static final String TAG = InfiniteReaderImpl.class.getSimpleName();

    /**
     * Last activity handed in; used as the Context for the reader, dialogs and databases, and as
     * the lock object that serializes worker tasks.
     */
    private Activity thisActivity;
    /**
     * Most recently created progress dialog; updateDialog always writes to this one.
     */
    private ProgressDialog dialog;


    /**
     * Digits-only reader serial, written by the "init" event, by getConfigDevice and by ICC
     * transactions, and read by the "response" event.
     */
    private String serial;
    /**
     * Track II with separator characters stripped, computed in getConfigDevice.
     */
    private String trkc;
    /**
     * Set by getStatusReader and read by notifyStatusCallback; startTransaction's callbacks use
     * its own parameter instead, because that parameter shadows this field.
     */
    private HALReaderCallback readerCallback;
    /**
     * Magnetic processor of the last swipe; getConfigDevice reads its token, so a swipe must come
     * first.
     */
    private CardTypeProcessorMagnetic procesMgtc;

    /**
     * Also pushes the flag into CardTypeProcessorManager's static setting, so the card processors
     * log too.
     */
    @Override
    public void setBuildConfigDebug(boolean value) {
        super.setBuildConfigDebug(value);
        CardTypeProcessorManager.setBuildConfigDebug(value);
    }

    @Override
    public String getHardwareName() {
        return HARDWARE_NAME;
    }

    /**
     * Two-step key exchange selected by vals "event". "init" reads the serial, runs
     * SHAUtils.initialize and reports Event, Response and serial through onFinishedInit.
     * "response" passes vals data, crc and ksn with the stored serial to SHAUtils.responseInit and
     * reports "OK". Always returns the empty string.
     */
    @Override
    public String keysinitialize(Activity thisActivity, TransactionDataRequest data, Map<String, String> vals, HALReaderCallback listener) {
        this.thisActivity = thisActivity;
        switchConnector.setContext(thisActivity);
        String strReturn = "";
        boolean wasReaderPoweredON = false;
        // Matched after toLowerCase, so "INIT" and "init" take the same branch.
        String evento = vals.get("event");
        String readSerial = vals.get("serial");
        Log.d(TAG, "Entrando a keysinitialize: " + evento);

        if (buildConfigDebug) {
            Log.d(TAG, "== IHALReader.test() ==");
        }

        AudioReader reader = null;
        try {
            reader = AudioReaderManager.getReader(thisActivity);
            prepareReader(reader);
            // Reached only if prepareReader did not throw, so the finally block talks to the
            // device only after a successful power-on; otherwise it just closes the reader.
            wasReaderPoweredON = true;
            if (reader == null) {
                return strReturn;
            }

        } catch (IOException ex) {
            Log.e(TAG, "" + ex.getMessage());

        } finally {
            if (reader != null) {
                try {
                    if (wasReaderPoweredON) {
                        if (evento.toLowerCase().equals("init")) {
                            // Non-digits are removed, so a serial such as "SN-0012 34" becomes
                            // "001234".
                            readSerial = reader.getSerialNumber().replaceAll("[^0-9]", "");
                            Log.d(TAG, "Entrando a init: " + readSerial);
                            SHAUtils sha = new SHAUtils(readSerial, thisActivity, 2);
                            sha.setIread(2);
                            String v = sha.initialize(thisActivity, readSerial);
                            Map<String, String> resResp = new ArrayMap<String, String>();
                            resResp.put("Event", evento);
                            resResp.put("Response", v);
                            resResp.put("serial", readSerial);
                            // Kept in the field so a later "response" call uses the same serial as
                            // this init.
                            serial = readSerial;
                            listener.onFinishedInit(resResp);
                        }

                        if (evento.toLowerCase().equals("response")) {
                            Log.d(TAG, "Entrando a response: " + serial);
                            SHAUtils sha = new SHAUtils(serial, thisActivity, 2);
                            sha.responseInit(thisActivity, vals.get("data"), vals.get("crc"), vals.get("ksn"), serial);
                            Map<String, String> resResp = new ArrayMap<String, String>();
                            resResp.put("Event", evento);
                            resResp.put("Response", "OK");
                            listener.onFinishedInit(resResp);
                            // Only the response step powers off explicitly; the init step goes
                            // straight to close().
                            reader.powerOff();
                        }

                        if (buildConfigDebug) {
                            Log.d(TAG, "--> powerOff().. ok");
                        }
                    }
                    reader.close();
                    if (buildConfigDebug) {
                        Log.d(TAG, "--> close().. ok");
                    }
                } catch (IOException ex) {
                    Log.e(TAG, "" + ex.getMessage());
                    // The reader is still closed when any step above threw.
                    reader.close();
                }
            }
        }
        return strReturn;
    }

    /**
     * Rereads the serial, then asks SHAUtils for encrypted tokens of the last swipe and its CVV,
     * and stores one combined token string with setEz. The same data object is returned, changed
     * in place.
     */
    public TransactionData getConfigDevice(TransactionData data) {
        try {
            String serial = "";
            AudioReader reader = null;
            try {
                reader = AudioReaderManager.getReader(thisActivity);
                reader.powerOn();
                // If the reader throws, serial stays "" and token building still goes on with the
                // empty serial.
                serial = reader.getSerialNumber().replaceAll("[^0-9]", "");
                reader.powerOff();
            } catch (IOException ex) {
                Log.e(TAG, "Error en el getserial banda: " + ex.getMessage());
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
            Log.d(TAG, "Entrando a getConfigDevice: " + serial);
            this.serial = serial;
            SHAUtils sha = new SHAUtils(serial, thisActivity, 2);
            ProfileDatabaseInfinite dbP = new ProfileDatabaseInfinite(thisActivity);
            // Counters kept by startTransaction: ICC reads and failed reads. Both are written into
            // the EZ segment below.
            int numswipes = dbP.getNumICC();
            int numerrs = dbP.getErrReads();
            // The magnetic token is split at "||": the part before goes to tk2 and the part after
            // to tk1, so "A=1||B^C" gives tk2 "A=1" and tk1 "B^C". If "||" is missing or at index
            // 0, both stay empty. procesMgtc must already hold a swipe's processor from
            // startTransaction; otherwise the catch below returns data without track II or token.
            int idxT1 = procesMgtc.getToken().indexOf("||");
            String tk1 = "", tk2 = "";
            if (idxT1 > 0) {
                tk1 = procesMgtc.getToken().substring(idxT1 + 2);
                tk2 = procesMgtc.getToken().substring(0, idxT1);
            }
            // Strips '-', '+', '^', ':', '?' and ';', so ";1234=5678?" becomes "1234=5678"; '=' is
            // kept.
            trkc = tk2.replaceAll("[-+^:?;]*", "");
            // A null map leaves data untouched apart from the serial field already stored.
            Map<String, String> infoE = sha.getTokens(thisActivity, serial, HARDWARE_NAME + tk1, trkc, data.getCVV());
            if (infoE != null) {
                // Default key field: a fixed prefix plus the serial, padded by LPad with '0' to 20
                // characters; it is replaced by the KSN when getTokens returns one.
                String serkey = sha.LPad("53460144" + serial, 20, '0');
                // These setEz and setCrcez calls are overwritten by the combined string at the
                // end; only Crcez keeps its value.
                if (infoE.get("EZ") != null) {
                    data.setEz(infoE.get("EZ"));
                }
                if (infoE.get("CRCEZ") != null) {
                    data.setCrcez(infoE.get("CRCEZ"));
                }
                if (infoE.get("KSN") != null) {
                    serkey = infoE.get("KSN");
                }
                String ey = "", t1present = "0";
                if (infoE.get("EY") != null && !infoE.get("EY").equals("")) {
                    ey = "! EY00172 " + sha.RPad(infoE.get("LT1") + "", 4, '0') + infoE.get("EY") + infoE.get("CRCEY");
                    t1present = "1";
                }
                String ez = "! EZ00098 " + serkey + sha.RPad(numswipes + "", 7, '0')
                        + sha.RPad(numerrs + "", 2, '0')
                        + "190" + infoE.get("LT") + "1" + sha.RPad(data.getCVV().length() + "", 2, '0') + t1present
                        + infoE.get("EZ") + data.getRawPAN().substring(12) + infoE.get("CRCEZ");
                // Fixed header, SHAUtils parameters 2 and 3 around "IDTSF"+serial padded to 20
                // with spaces, and a trailing "0".
                String tokenES = "! ES00060 "
                        + sha.getParams(2)
                        + sha.LPad("IDTSF" + serial, 20, ' ')
                        + sha.getParams(3)
                        + "0";
                // Track II is cleared so the track data does not travel alongside its encrypted
                // form.
                data.setTrackII("");
                if (buildConfigDebug) {
                    Log.d(TAG, "Token EZ:" + ey + ez + tokenES);
                }
                data.setEz(ey + ez + tokenES);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Error en el crifrado capX" + e.getMessage());
            // Without its tokens the card data is not sent in clear either.
            data.setTrackII("");
            data.setEz("");
        }
        return data;
    }


    /**
     * Stores the callback and activity, then queries the reader on the worker thread. Any
     * exception from processStatusReader is reported as a null status.
     */
    @Override
    public void getStatusReader(Activity thisActivity, int waitDuringMillis, final HALReaderCallback readerCallback) {
        if (buildConfigDebug) {
            Log.d(TAG, "== getStatusReader() ==");
        }

        this.readerCallback = readerCallback;
        this.thisActivity = thisActivity;
        runAudioReaderTaskAsync(new AudioReaderRunnable() {
            @Override
            public void run(ProgressDialog dialog, AudioReader reader)
                    throws IOException {
                if (buildConfigDebug) {
                    Log.d(TAG, "== AudioReaderRunnable.run() ==");
                }
                try {
                    processStatusReader(reader);
                } catch (Exception e) {
                    notifyStatusCallback(null);
                }

            }
        });

    }

    /**
     * The callback runs on a new thread, not the UI thread, so UI work inside it has to be posted
     * back.
     */
    private void notifyStatusCallback(final StatusReader status) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                readerCallback.onStatusReader(status);
            }
        });
        t.start();
    }

    /**
     * Order is power on, identification, battery, serial. The status is delivered before powerOff.
     */
    private void processStatusReader(AudioReader reader) throws Exception {
        if (buildConfigDebug) {
            Log.d(TAG, "== processStatusReader() ==");
        }

        updateDialog(StringUtils.MSG_ON_STATUS_READER);
        reader.powerOn();
        updateDialog(StringUtils.MSG_ON_STATUS_READER_WAIT);
        AudioReader.Identification readerIdent = reader.getIdent();
        AudioReader.Battery readerBatt = getBattery(reader);
        StatusReader status = new StatusReader();
        status.setName(readerIdent.name);
        status.setVersion(readerIdent.version);
        status.setSerialNumber(reader.getSerialNumber());
        if (readerBatt != null) {
            // Voltage is divided by 1000, so 3700 gives a charge of 3.7.
            status.setCharge((double) readerBatt.voltage / 1000);
            status.setLevel(readerBatt.level);

        }

        notifyStatusCallback(status);
        reader.powerOff();

    }

    /**
     * Returns null instead of throwing when the reader reports status code 2. The status then has
     * no charge or level. Other codes propagate.
     */
    private AudioReader.Battery getBattery(AudioReader reader) throws IOException {
        if (buildConfigDebug) {
            Log.d(TAG, "== getBattery() ==");
        }

        AudioReader.Battery battery = null;
        try {
            battery = reader.getBattery();
        } catch (AudioReaderException e) {
            if (e.getStatusCode() != 2) {
                throw e;
            }
        }
        return battery;
    }

    /**
     * Runs on the worker thread. It powers the reader on, lets CardTypeProcessorManager pick a
     * processor for the presented card, runs it and counts reads and errors in
     * ProfileDatabaseInfinite. Swipe results are not reported here. The callback for them comes
     * after the PIN, as noted below.
     */
    @Override
    public void startTransaction(Activity thisActivity, final TransactionDataRequest request,
                                 final int waitDuringMillis, final HALReaderCallback readerCallback) {
        if (buildConfigDebug) {
            Log.d(TAG, "== startTransaction() ==");
            Log.d(TAG, "transactionID : " + request.getTransactionID());
            Log.d(TAG, "amount : " + request.getAmount());
            Log.d(TAG, "fee amount : " + request.getFeeAmount());
            Log.d(TAG, "terminalID : " + request.getTerminalID());
            Log.d(TAG, "millis : " + waitDuringMillis);
        }

        // Needed before runAudioReaderTaskAsync, which builds its dialog from this activity.
        this.thisActivity = thisActivity;
        runAudioReaderTaskAsync(new AudioReaderRunnable() {
            @Override
            public void run(ProgressDialog dialog, AudioReader reader)
                    throws IOException {
                if (buildConfigDebug) {
                    Log.d(TAG, "== AudioReaderRunnable.run() ==");
                }

                TransactionDataResult result = null;
                try {

                    // When this fails, tryToPowerON has already reported code -4 and no card is
                    // read.
                    if (tryToPowerON(reader)) {

                        updateDialog(StringUtils.MSG_SWIPE_OR_INSERT);
                        // waitDuringMillis bounds how long the manager waits for a card.
                        CardTypeProcessor processor = CardTypeProcessorManager.getCardTypeProcessor(reader, waitDuringMillis);
                        /**
                         * Se manda el serial al CardTypeProcessorICC
                         */
                        if (processor instanceof CardTypeProcessorICC) {
                            String serial = reader.getSerialNumber().replaceAll("[^0-9]", "");
                            InfiniteReaderImpl.this.serial = serial;
                            ((CardTypeProcessorICC) processor).setCtx(thisActivity);
                            ((CardTypeProcessorICC) processor).setSerial(serial);
                            // Each ICC read is counted before processing; this is the swipe count
                            // getConfigDevice puts in the EZ segment.
                            new ProfileDatabaseInfinite(thisActivity).addICCRead();
                        }
                        /**
                         * Se manda el contexto
                         */
                        switchConnector.setContext(thisActivity);
                        // A processor of any other type, or null, is not run, and no callback is
                        // made.
                        if (processor instanceof CardTypeProcessorICC) {
                            result = processor.process(switchConnector, reader, request, readerCallback);
                            if (isSwipedCard(result.getPosEntryMode())) {
                                //Si es banda no retorna el callback aqui, porque  aun no estan las pistas
                                //El callback se debe recibir despues de que el usuario escriba su clave
                            } else {
                                invokeCallBack(result);
                            }
                        }
                        if (processor instanceof CardTypeProcessorMagnetic) {
                            result = processor.process(switchConnector, reader, request, readerCallback);
                            // Kept even when the read failed, so getConfigDevice always sees the
                            // latest swipe's processor.
                            procesMgtc = (CardTypeProcessorMagnetic) processor;
                            // A non-OK magnetic result counts as an error read.
                            if (result.getResponseCode() != TransactionDataResult.RESP_CODE_OK) {
                                new ProfileDatabaseInfinite(thisActivity).addErrRead();
                            }
                            if (isSwipedCard(result.getPosEntryMode())) {
                                //Si es banda no retorna el callback aqui, porque  aun no estan las pistas
                                //El callback se debe recibir despues de que el usuario escriba su clave
                            } else {
                                invokeCallBack(result);
                            }
                        }
                    }

                } catch (IOException ex) {
                    Log.e(TAG, "" + ex.getMessage());
                    new ProfileDatabaseInfinite(thisActivity).addErrRead();
                    // Only the description is set; the response code keeps TransactionDataResult's
                    // default.
                    result = new TransactionDataResult();
                    result.setResponseCodeDescription("" + ex.getMessage());
                    invokeCallBack(result);

                } finally {
                    if (reader != null) {
                        // Power off only; runAudioReaderTaskAsync closes the reader afterwards.
                        reader.powerOff();
                    }

                    if (buildConfigDebug) {
                        Log.d(TAG, "--> powerOff().. ok");

                    }

                }

            }

            // Returns false only when prepareReader itself throws. An IOException, including one
            // from the serial probe, is reported as code -4 "Lector no conectado".
            private boolean tryToPowerON(AudioReader reader) {
                if (buildConfigDebug) {
                    Log.d(TAG, "== tryToPowerON() ==");
                }

                updateDialog("Encendiendo lector..");
                boolean readerWasPowered = false;
                try {
                    prepareReader(reader);
                    readerWasPowered = true;
                    reader.getSerialNumber();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "" + e.getMessage());
                    TransactionDataResult result = new TransactionDataResult();
                    result.setResponseCode(-4);
                    result.setResponseCodeDescription("Lector no conectado");
                    invokeCallBack(result);
                }
                return readerWasPowered;
            }

            private boolean isSwipedCard(String posEntryMode) {
                if (buildConfigDebug) {
                    Log.d(TAG, "== isSwipedCard() ==");
                    Log.d(TAG, "<-- posEntryMode : " + posEntryMode);
                }

                // Exact match on "swipe", with the constant first so a null mode gives false.
                return "swipe".equals(posEntryMode);
            }

            // Skipped when the callback is null; otherwise the callback runs on its own thread so
            // the worker thread can go on to power off.
            private void invokeCallBack(final TransactionDataResult result) {
                if (buildConfigDebug) {
                    Log.d(TAG, "== invokeCallBack() ==");
                }

                if (haveToInvokeOnFinishedCallback(result)) {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            readerCallback.onFinishedTransaction(result);
                        }
                    });
                    t.start();
                }
            }

            // The only condition checked is a non-null callback.
            private boolean haveToInvokeOnFinishedCallback(
                    TransactionDataResult result) {
                boolean invoke = true;
                if (buildConfigDebug) {
                    Log.d(TAG, "== haveToInvokeOnFinishedCallback() ==");
                    Log.d(TAG, "--> " + (readerCallback != null));
                }

                if (readerCallback == null) {
                    invoke = false;
                }
                return invoke;
            }
        });

    }

    /**
     * Runs synchronously on the caller's thread with no dialog. The result is true only when
     * power-on and the following powerOff both succeed. The result is sent to onTestResult when a
     * callback is given and is also returned.
     */
    @Override
    public boolean test(Activity thisActivity, int waitDuringMillis, HALReaderCallback readerCallback) {
        boolean result = false;
        boolean wasReaderPoweredON = false;

        if (buildConfigDebug) {
            Log.d(TAG, "== IHALReader.test() ==");
        }


        AudioReader reader = null;
        try {
            reader = AudioReaderManager.getReader(thisActivity);
            prepareReader(reader);
            wasReaderPoweredON = true;
            if (reader == null) {
                return result;
            }
        } catch (IOException ex) {
            Log.e(TAG, "" + ex.getMessage());
        } finally {
            if (reader != null) {
                try {
                    if (wasReaderPoweredON) {
                        reader.powerOff();
                        if (buildConfigDebug) {
                            Log.d(TAG, "--> powerOff().. ok");
                        }
                        // Set only after powerOff returned without an exception.
                        result = true;
                    }
                    reader.close();
                    if (buildConfigDebug) {
                        Log.d(TAG, "--> close().. ok");
                    }

                } catch (IOException ex) {
                    Log.e(TAG, "" + ex.getMessage());
                    reader.close();
                }
            }
        }
        if (readerCallback != null) {
            readerCallback.onTestResult(result);
        }
        return result;
    }

    /**
     * Shows a modal dialog, then runs r on a thread named "InfiniteReaderThread" with a fresh
     * reader. Afterwards it always closes the reader and dismisses the dialog, even when r throws.
     */
    private void runAudioReaderTaskAsync(final AudioReaderRunnable r) {
        if (buildConfigDebug) {
            Log.d(TAG, "== runAudioReaderTaskAync() ==");
        }

        // The dialog is created and shown here, so this must be called on the UI thread.
        // updateDialog writes to whichever dialog was created last; the task dismisses its own.
        final ProgressDialog dialog = this.dialog = new ProgressDialog(this.thisActivity);

        dialog.setMessage("Please, wait...");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Returning true consumes every key, the back key included, so the user cannot close the
        // dialog while the reader works.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                return true;
            }
        });
        dialog.show();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (buildConfigDebug) {
                    Log.d(TAG, "== Thread.run() ==");
                }

                Context context = thisActivity;
                // Locking on the activity makes tasks started from the same activity use the
                // reader one at a time.
                synchronized (context) {
                    AudioReader reader = null;
                    try {
                        if (buildConfigDebug) {
                            Log.d(TAG, "starting reader");
                        }

                        reader = AudioReaderManager.getReader(context);
                        if (buildConfigDebug) {
                            Log.d(TAG, "reader == null ? " + (reader == null));
                        }
                        long startTime = System.currentTimeMillis();
                        r.run(dialog, reader);
                        // Elapsed milliseconds; 2350 ms is logged as "2.3s" (2350/1000 = 2,
                        // (2350%1000)/100 = 3).
                        long endTime = System.currentTimeMillis() - startTime;
                        if (buildConfigDebug) {
                            Log.d(TAG, "# Finish for "
                                    + (endTime / 1000)
                                    + "."
                                    + ((endTime % 1000) / 100)
                                    + "s");
                        }
                    } catch (Exception e) {
                        // Exceptions from the task end here, logged with their stack trace; the
                        // caller receives no callback from this point.
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        Log.e(TAG, sw.toString());
                    } finally {
                        if (reader != null) {
                            // Close Audio Reader.
                            reader.close();
                            if (buildConfigDebug) {
                                Log.d(TAG, "reader.close() --> ok");
                            }

                        }
                        dialog.dismiss();
                    }
                }
            }
        });
        t.setName("InfiniteReaderThread");
        t.start();
    }

    /**
     * Callers set their "powered" flags only after this returns, because it throws on the first
     * failing step.
     */
    private void prepareReader(AudioReader reader) throws IOException {
        if (buildConfigDebug) {
            Log.d(TAG, "== prepareReader() ==");
        }

        // Power-on comes before the mode settings, which are sent to the device.
        reader.powerOn();
        Log.d(TAG, "--> powerOn().. ok");
        if (buildConfigDebug) {
            Log.d(TAG, "--> powerOn().. ok");
            AudioReader.Identification readerIdent = reader.getIdent();
            Log.d(TAG, "  Ident: " + readerIdent.name + ", v" + readerIdent.version);
        }

        reader.setMagneticCardMode(2, 1, 1, 1);
        reader.setMagneticCardMaskMode(true, 6, 4);
    }

    /**
     * Task body run on the worker thread. The runner closes the reader and dismisses the dialog
     * after it returns or throws, so a body should not close them itself.
     */
    private interface AudioReaderRunnable {
        void run(ProgressDialog dialog, AudioReader reader) throws IOException;
    }

/**
 * Método para obtener la version
 */

    public String getVersionName() {

        // Stays null when the package manager does not find the activity's own package.
        String versionName = null;
        try {
            PackageManager manager = this.thisActivity.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.thisActivity.getPackageName(), 0);

            versionName = info.versionName;

        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "" + ex.getMessage());
        }

        return versionName;
    }


    /**
     * Posts the text to the UI thread. It needs runAudioReaderTaskAsync to have created a dialog
     * first, and it targets the newest dialog.
     */
    public void updateDialog(final String text) {
        if (buildConfigDebug) {
            Log.d(TAG, "== updateDialog() ==");
        }

        this.thisActivity.runOnUiThread(new Runnable() {

            public void run() {
                dialog.setMessage(text);
            }
        });

    }

/**
 * Metodo para obtener la instancia actual del lector desde el manager
 */

    public static InfiniteReaderImpl getCurrent() {
        // The cast throws ClassCastException if ReaderMngr holds a different type under this name.
        return (InfiniteReaderImpl) ReaderMngr.getReader(HARDWARE_NAME);
    }

}
