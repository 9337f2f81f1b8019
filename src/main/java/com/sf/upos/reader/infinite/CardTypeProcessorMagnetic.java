/*
 * Reads a swiped magnetic-stripe card from the audio reader, decrypts it with a fixed AES key,
 * rebuilds the track 1 and track 2 strings and passes a filled TransactionData to the callback.
 * process drives the flow: getDataKey, then getData, then processDataAES, which sets the token
 * field and calls getTransactionData, which in turn calls validServiceCode. Errors travel as
 * exceptions that process turns into result codes: IOException gives a reading-error description,
 * IllegalStateException gives -6 and IllegalArgumentException gives -7. The callback runs inside
 * processDataAES, before process marks the result as OK.
 */
package com.sf.upos.reader.infinite;

import android.util.Log;

import com.datecs.audioreader.AudioReader;
import com.datecs.audioreaderemv.util.HexUtil;
import com.sf.connectors.ISwitchConnector;
import com.sf.upos.reader.HALReaderCallback;
import com.sf.upos.reader.TransactionData;
import com.sf.upos.reader.TransactionDataRequest;
import com.sf.upos.reader.TransactionDataResult;
import com.sf.utils.CryptoUtil;
import com.sf.utils.StringUtils;

import java.io.IOException;
import java.util.Arrays;

class CardTypeProcessorMagnetic extends CardTypeProcessor {

    private static final String TAG = CardTypeProcessorMagnetic.class.getSimpleName();

    private static final int KSN_KEY_SIZE = 10;
    private static final int DUKPT_KEY_SIZE = 16;

    private static final String CIRCUM = "^";

    private static final String SC_2 = "2";

    private static final String SC_6 = "6";

    /**
     * These Spanish messages become the response description that process returns to its caller.
     */
    private static final String INVALID_CARD = "Tarjeta EMV, debe ser insertada en el lector";

    private static final String READING_ERROR = "No fue posible leer la tarjeta";

    private static final String PCT_B = "%B";
    private static final String QUESTION_MARK = "?";
    private static final String SEMI_COLON = ";";

    private static final String FAILED_TO_DECRYPT = "Failed to decrypt";

    /**
     * Track 2 and track 1 joined by "||". processDataAES sets it before getTransactionData runs,
     * so it changes even when the service-code check then rejects the card.
     */
    private String token;

    public String getToken() {
        return token;
    }

    /**
     * When an IOException is caught, only the description is set and the response code is left as
     * the result object's default. The POS entry mode of 1 is set only after a full decode and
     * callback.
     */
    @Override
    public TransactionDataResult process(ISwitchConnector switchConnector, AudioReader reader, TransactionDataRequest req, HALReaderCallback callback){
        if(buildConfigDebug) Log.d(TAG, "== process() ==");
        TransactionDataResult tdr = new TransactionDataResult();

        InfiniteReaderImpl.getCurrent().updateDialog("Leyendo datos de tarjeta..");

        try{

            // The key is fetched before the reader is touched, so a read only starts once a key is
            // in hand.
            byte[] dataKey = getDataKey();
            byte[] data = getData(reader);
            processDataAES(callback, dataKey, data, req);

            tdr.setResponseCode(TransactionDataResult.RESP_CODE_OK);
            tdr.setPosEntryMode(1);

        }catch(IOException ex){
            Log.e(TAG, "" + ex.getMessage());
            tdr.setResponseCodeDescription(READING_ERROR);
        }catch(IllegalStateException ex){
            Log.e(TAG, "" + ex.getMessage());
            tdr.setResponseCode(-6);
            tdr.setResponseCodeDescription(ex.getMessage());
        }catch(IllegalArgumentException ex){
            Log.e(TAG, "" + ex.getMessage());
            tdr.setResponseCode(-7);
            tdr.setResponseCodeDescription(ex.getMessage());
        }

        return tdr;
    }

    /**
     * Parses the space-separated hex constant into bytes, so every read uses the same key.
     */
    private byte[] getDataKey(){
        if(buildConfigDebug) Log.d(TAG, "== getDataKey()() ==");
        return HexUtil.hexStringToByteArray(StringUtils.TAG_MTT_AES, ' ');
    }

    /**
     * Drops the first byte of the reader's buffer and passes only the rest to decryption. The
     * reader must return at least one byte, or the array size goes negative.
     */
    private byte[] getData(AudioReader reader) throws IOException{
        if(buildConfigDebug) Log.d(TAG, "== getData() ==");

        byte[] cardData = reader.getCardData();

        byte[] data = new byte[cardData.length - 1];
        System.arraycopy(cardData, 1, data, 0, data.length);

        return data;
    }

    private void processData(HALReaderCallback callback, byte[] dukptKey, byte[] data, TransactionDataRequest req){
        if(buildConfigDebug) Log.d(TAG, "== processData() ==");

        int track1Len = data[2] & 0xff;
        int track2Len = data[3] & 0xff;
        int track3Len = data[4] & 0xff;

        int offset = 5;
        if (track1Len > 0) {
            offset += track1Len;
        }
        if (track2Len > 0) {
            offset += track2Len;
        }
        if (track3Len > 0) {
            offset += track3Len;
        }

        if (track1Len + track2Len > 0) {
            int blockSize = (((track1Len + track2Len) + 7) & 0xFFFFFF8);
            byte[] encrypted = new byte[blockSize];
            System.arraycopy(data, offset, encrypted, 0, encrypted.length);

            offset += encrypted.length;

            byte[] track1Hash = null;
            if (track1Len > 0) {
                track1Hash = new byte[20];
                System.arraycopy(data, offset, track1Hash, 0, track1Hash.length);
            }

            offset += 20;

            byte[] track2Hash = null;
            if (track2Len > 0) {
                track2Hash = new byte[20];
                System.arraycopy(data, offset, track2Hash, 0, track2Hash.length);
            }

            offset += 20;

            byte[] ipek = new byte[DUKPT_KEY_SIZE];
            System.arraycopy(dukptKey, 0, ipek, 0, ipek.length);
            byte[] ksn = new byte[KSN_KEY_SIZE];

            System.arraycopy(data, offset, ksn, 0, ksn.length);

            offset += ksn.length;

            byte[] dataKey = CryptoUtil.calculateDataKey(ksn, ipek);
            byte[] decrypted = CryptoUtil.decryptAESCBC(dataKey, encrypted);

            if (decrypted == null) {
                throw new IllegalArgumentException(FAILED_TO_DECRYPT);
            }

            if (track1Hash != null) {
                if (!Arrays.equals(track1Hash, CryptoUtil.calculateSHA1(decrypted, 0, track1Len))) {
                    throw new IllegalArgumentException(FAILED_TO_DECRYPT);
                }
            }

            if (track2Hash != null) {
                if (!Arrays.equals(track2Hash, CryptoUtil.calculateSHA1(decrypted, track1Len, track2Len))) {
                    throw new IllegalArgumentException(FAILED_TO_DECRYPT);
                }
            }

            String trackI = new String(decrypted, 0, track1Len);

            trackI = trackI.replace(" ", "");

            if (track2Len == 0) {
                throw new IllegalArgumentException(READING_ERROR);
            }
            String trackII = new String(decrypted, track1Len, track2Len);

            int ind = trackII.lastIndexOf(StringUtils.EQUAL_SEPARATOR);

            if(ind > 18){
                StringBuilder sb = new StringBuilder(trackII);
                sb.replace(ind, ind + 1, "");
                trackII = sb.toString();
            }

            token = trackII + "||" + trackI;
            if(buildConfigDebug) Log.d(TAG, "trackI.lenght : " + trackI.length());
            if(buildConfigDebug) Log.d(TAG, "trackII.lenght : " + trackII.length());

            InfiniteReaderImpl.getCurrent().updateDialog("Datos leidos correctamente..");

            if(callback != null){
                callback.onSwipedCard(getTransactionData(trackI, trackII, req));
            }
        }
    }

    /**
     * Decrypts the whole buffer with the fixed key and reads tracks out of the plaintext. Per the
     * labels built here, bytes 0 to 3 are random and 4 to 19 a serial, so track parsing starts at
     * byte 20.
     */
    private void processDataAES(HALReaderCallback callback, byte[] dukptKey, byte[] data, TransactionDataRequest req){
        if(buildConfigDebug) Log.d(TAG, "== processDataAES() ==");

        byte[] decrypted = CryptoUtil.decryptAESCBC(dukptKey, data);

        String trackI = "";
        String trackII = "";
        StringBuffer sb = new StringBuffer();
        sb.append("Random: " + HexUtil.byteArrayToHexString(decrypted, 0, 4) + "\n");
        sb.append("Serial: " + HexUtil.byteArrayToHexString(decrypted, 4, 16) + "\n");

        String[] tracks = new String[3];
        int offset = 20;
        // Any bytes before the first track marker are skipped while index is still -1. A repeated
        // marker clears that track and starts it again.
        int index = -1;

        // Bytes 0xF1..0xF3 start track 1..3; a zero byte ends the track data
        for (; offset < decrypted.length; offset++) {

            if (decrypted[offset] == 0x00) {
                break;
            }

            int c = decrypted[offset] & 0xff;
            switch (c) {
                case 0xF1:
                    index = 0;
                    tracks[index] = "";
                    break;

                case 0xF2:
                    index = 1;
                    tracks[index] = "";
                    break;

                case 0xF3:
                    index = 2;
                    tracks[index] = "";
                    break;

                default:
                    if (index != -1) {
                        tracks[index] += (char)c;
                    }
                    break;
            }
        }

        // The scan must have stopped on the zero terminator with two bytes after it. The CRC over
        // bytes 0 through the terminator must also equal those two bytes read big-endian. For
        // example, a terminator at 40 means a CRC over 41 bytes, checked against (b[41] << 8) +
        // b[42]. A terminator at length - 2 leaves only one byte, so the read is rejected.
        if (offset >= decrypted.length - 2 || decrypted[offset] != 0x00 || AudioReader.crcccit(decrypted, 0, offset + 1)
                != (((decrypted[offset + 1] & 0xff) << 8) + (decrypted[offset + 2] & 0xff))) {
            throw new IllegalArgumentException(FAILED_TO_DECRYPT);
        }



        if (tracks.length == 3) {
            // Track 1 is optional and stays "" when no 0xF1 marker appeared. Track 2 is required.
            if(tracks[0] != null) {
                trackI = tracks[0];
            }
            if(tracks[1] == null) {
                throw new IllegalArgumentException(READING_ERROR);
            }
            trackII = tracks[1];

        }
        token = trackII + "||" + trackI;

        InfiniteReaderImpl.getCurrent().updateDialog("Datos leidos correctamente..");

        if(callback != null){
            callback.onSwipedCard(getTransactionData(trackI, trackII, req));
        }

    }

    /**
     * Copies the request fields into a new TransactionData and parses the PAN, name, expiry date
     * and service code from the tracks. For "%B4111^DOE/J^25…", firstCircum is 6, and the search
     * from index 7 finds the second '^' 5 characters on. secondCircum becomes 11, so the name is
     * substring(7, 12), which is "DOE/J".
     */
    private TransactionData getTransactionData(String trackI, String trackII, TransactionDataRequest req){
        if(buildConfigDebug) Log.d(TAG, "== getTransactionData() ==");

        int firstCircum = trackI.indexOf(CIRCUM);
        int secondCircum = 0;

        // The second '^' is only searched for when the first one is past index 0. Otherwise
        // secondCircum is just firstCircum.
        if(firstCircum > 0){ secondCircum = trackI.substring(firstCircum + 1).indexOf(CIRCUM); }
        secondCircum += firstCircum;

        if(buildConfigDebug) Log.d(TAG, "--> firstCircum : " + firstCircum);
        if(buildConfigDebug) Log.d(TAG, "--> secondCircum : " + secondCircum);

        TransactionData td = new TransactionData();
        td.setAmount(req.getAmount() );
        td.setFeeAmount(req.getFeeAmount());
        td.setUser(req.getUser());
        td.setLatitud(req.getLatitud());
        td.setLongitud(req.getLongitud());
        td.setTransactionID(req.getTransactionID());
        td.setTransactionCurrencyCode("0484");
        td.setPosEntryMode(1);
        td.setReference1(req.getReference1());
        td.setReference2(req.getReference2());

        td.setMesa(req.getMesa());
        td.setMesero(req.getMesero());
        td.setTurno(req.getTurno());

        td.setField1(req.getField1());
        td.setField2(req.getField2());
        td.setField3(req.getField3());

        // A track 1 longer than 10 characters supplies the PAN between "%B" and the first '^', for
        // example "4111" in the sample above. A shorter track 1 means the PAN comes from track 2
        // and the name is left blank.
        if(trackI.length() > 10) {
            td.setRawPAN(trackI.substring(trackI.indexOf(PCT_B) + 2, firstCircum));
            td.setCardHolderName(trackI.substring(firstCircum + 1, secondCircum + 1));
        }else{
            // Starts just after ';' when it sits past index 0, and otherwise at index 1. Either
            // way, the first character is never part of the PAN, which ends at the first
            // EQUAL_SEPARATOR.
            td.setRawPAN(trackII.substring(trackII.indexOf(SEMI_COLON) > 0?trackII.indexOf(SEMI_COLON) + 1:1, trackII.indexOf(StringUtils.EQUAL_SEPARATOR)));
            td.setCardHolderName("");
        }

        // The expiry is the four characters after the first separator. For ";4111=2512101…",
        // separator is 5 and expDate is "2512".
        int separator = trackII.indexOf(StringUtils.EQUAL_SEPARATOR);
        String expDate = trackII.substring(separator + 1, separator + 5);
        System.out.println("Valor del cc: " + td.getTransactionCurrencyCode());
        if(buildConfigDebug) Log.d(TAG, "--> expDate.lenght : " + (expDate != null?expDate.length():0));
        td.setExpirationDate(expDate);

        // This runs before the callback, so a rejected service code stops the swipe from ever
        // reaching the callback.
        validServiceCode(trackII, separator);

        int semicolon_index = trackII.indexOf(SEMI_COLON);
        int questionMark_index = trackII.indexOf(QUESTION_MARK);
        // Stores track 2 without its leading ';' and trailing '?'. A missing ';' starts at 0, and
        // '?' must come after ';' or substring throws.
        td.setTrackII(trackII.substring(semicolon_index +1, questionMark_index));
        // This replaces the Field3 copied from the request above with the raw track 1 text.
        td.setField3(trackI);
        if(buildConfigDebug) Log.d(TAG, "--> (2) trackII.lenght : " + td.getTrackIIEx().length());
        return td;
    }

    /**
     * The service code is the three characters after the expiry, for example "101" in the sample
     * above. A first digit of 2 or 6 marks a chip card, so the swipe is refused with INVALID_CARD,
     * and process reports it as -6.
     */
    private void validServiceCode(String trackII, int separator){
        if(buildConfigDebug) Log.d(TAG, "== validServiceCode() ==");
        String serviceCode = trackII.substring(separator+ 5, separator + 8);
        if(buildConfigDebug) Log.d(TAG, "serviceCode --> : " + serviceCode );
        if(serviceCode.startsWith(SC_2) || serviceCode.startsWith(SC_6)){
            throw new IllegalStateException(INVALID_CARD);
        }
    }

}
