/*
 * Holds shared string constants for the rest of the program, plus one helper that hex-encodes a
 * string's bytes. The constants cover separators, padding digits, and date patterns. They also
 * include Spanish status and prompt texts about reading cards, connecting the reader and waiting
 * for the bank, and fixed hexadecimal configuration strings for the reader. Everything is static,
 * so nothing here holds state.
 */
package com.sf.utils;

public class StringUtils {


    
	/**
	 * This is the four-letter word "null", not a null reference; comparing a value with it only
	 * matches that text.
	 */
	public static final String NULL_VALUE = "null";
	public static final String EMPTY_STRING = "";
    public static final String BLANK_SPACE = " ";
    public static final String ZERO_ZERO = "00";
    public static final String ZERO = "0";
    public static final String PERIOD = ".";
    public static final String DASH = "-";
    public static final String D_SEPARATOR = "D";
    public static final String OK_VALUE = "ok";
    public static final String N_VALUE = "N";
    /**
     * A SimpleDateFormat pattern giving eight digits: four for the year, then two for the month
     * and two for the day.
     */
    public static final String YYYY_MM_DD = "yyyyMMdd";
    /**
     * Same layout as YYYY_MM_DD but with a two-digit year, so the result is six digits.
     */
    public static final String YY_MM_DD = "yyMMdd";
    
    public static final String NINE_VALUE = "9";
    public static final String P_VALUE = "P";
    public static final String ONE_VALUE = "1";
    public static final String EQUAL_SEPARATOR = "=";

    public static final String MSG_NOT_DETECTED = "No se detecto el dispositivo!";
    public static final String MSG_CHIP_CORRECT = "chip correcto..";
    public static final String MSG_RETRYIES = "Reintentando..";
    /**
     * MSG_APPROVED and STATUS_DESCRIPTION_APRROVED hold the same text as separate constants;
     * editing one does not change the other.
     */
    public static final String MSG_APPROVED = "APROBADA";
    public static final String MSG_DENIED = "RECHAZADA";
    public static final String MSG_WAITING = "waiting...";
    public static final String MSG_STARTING_TRANSACTION = "Iniciando comunicacion con el banco";
    public static final String MSG_FAIL_SWIPING_READER_MODE = "No fue posible encender el lector de banda";
    public static final String MSG_PROBLEM_PAN = "Problemas durante la lectura de banda. Reintente nuevamente";
    public static final String MSG_ON_STATUS_READER = "Conecte el lector por favor";
    public static final String MSG_WAIT_PLEASE = "Espere, por favor.. ";
    public static final String MSG_LAST_DETAILS = "Ultimos detalles.. espere un momento por favor";
    public static final String MSG_WAITING_RESPONSE = "Esperando respuesta del Banco..";
    public static final String MSG_INSERT = "Inserte la Tarjeta por favor";
    public static final String MSG_FAIL_READING_CHIP_CARD = "No fue posible leer la tarjeta";
    public static final String MSG_PROCESSING_CHIP = "Procesando Tarjeta de Chip\nNo retire la tarjeta por favor";
    public static final String MSG_REVERSE_REQUEST_READER = "El lector solicit\u00f3 que sea REVERSADA";
    public static final String MSG_CONNECT_DEVICE = "Favor de Conectar el dispositivo";
    public static final String MSG_READER_OFF = "Reader is not initiated";
    public static final String MSG_ON_STATUS_READER_WAIT = "Espere un momento, estamos leyendo la informacion del lector...";

    public static final String MSG_SWIPE_OR_INSERT = "Inserte o Deslice la tarjeta";
    
    public static final String MSG_PROCESSING_SWIPE = "Deslice su tarjeta per favore";
    public static final String MSG_UNKNOWN_TRACKII_LAYOUT = "Este tipo de tarjeta, no puede leerse. Notificar al CAT";
    
    
    /**
     * Exactly six asterisks, used as a fixed-width replacement text.
     */
    public static final String MIDDLE_MASKED_PAN = "******";
    public static final String SLASH = "/";
    public static final String AMOUNT_ZERO = "0.0";
    
    
    public static final String COLON = ":";
    public static final String RGB_KEY = "rgb";
    /**
     * A char, not a String like BLANK_SPACE, so it suits char-based APIs such as indexOf(char) or
     * split logic on single characters.
     */
    public static final char DELIMITER_MSR = ' ';
    
    
    /**
     * Descripcion de estados
     */
    public static final String STATUS_DESCRIPTION_APRROVED = "APROBADA";

    public static final String TAG_MTT_DUKPT =  "82DF8AC0229162AF040CF4D07643727932011000000000000000";
    public static final String TAG_MTT_AES =  "3131313131313131313131313131313131313131313131313131313131313131";

    /**
     * The reader's EMV parameters as BER-TLV, in hex byte pairs separated by single spaces; the chip
     * flow and the Legacy screen both load them.
     */
    public static final String EMV_CONFIGURATION = "e0 2b 9f 35 01 21 9f 1e 08 38 37 36 35 34 33 32 31 9f 1a 02 04 84 9f 33 03 a0 20 00 9f 40 05 60 00 00 a0 01 5f 2a 02 08 40 5f 36 01 02 e2 32 9f 06 07 a0 00 00 00 04 10 10 9f 09 02 00 02 c2 01 01 c8 05 00 00 00 00 00 c9 05 b0 50 a0 f8 00 ca 05 b0 50 a0 20 00 9f 1b 04 00 00 10 00 9f 35 01 52 e2 32 9f 06 07 a0 00 00 00 25 01 08 9f 09 02 00 02 c2 01 01 c8 05 00 00 00 00 00 c9 05 b0 50 a0 f8 00 ca 05 b0 50 a0 20 00 9f 1b 04 00 00 10 00 9f 35 01 52 e2 32 9f 06 07 a0 00 00 01 52 30 10 9f 09 02 00 02 c2 01 01 c8 05 00 00 00 00 00 c9 05 b0 50 a0 f8 00 ca 05 b0 50 a0 a0 00 9f 1b 04 00 00 10 00 9f 35 01 52 e2 32 9f 06 07 a0 00 00 00 04 30 60 9f 09 02 00 02 c2 01 01 c8 05 00 00 00 00 00 c9 05 b0 50 a0 f8 00 ca 05 b0 50 a0 a0 00 9f 1b 04 00 00 10 00 9f 35 01 52 e2 2e 9f 06 07 a0 00 00 00 03 10 10 9f 09 02 00 8c c2 01 01 c8 05 00 10 00 00 00 c9 05 58 40 04 f8 00 ca 05 58 40 00 a8 00 9f 1b 04 00 00 10 00 e2 2e 9f 06 07 a0 00 00 00 03 20 10 9f 09 02 00 8c c2 01 01 c8 05 00 10 00 00 00 c9 05 58 40 04 f8 00 ca 05 58 40 00 a8 00 9f 1b 04 00 00 10 00 e4 03 c1 01 a1";

    /**
     * A bare line feed; MSG_PROCESSING_CHIP embeds the same character directly.
     */
    public static final String NEW_LINE = "\n";
    public static final String COMMA = ",";

    /**
     * Converts each byte of the value to its hexadecimal representation.
     *
     * @param valueToTransalate
     * @return
     */
    public static String transalatedToAsciiInHex(final String valueToTransalate) {
        // An empty input gives an empty builder and therefore an empty result; a null input throws
        // NullPointerException at getBytes.
        StringBuilder result = new StringBuilder();

        // getBytes uses the platform default charset, so a non-ASCII character can turn into
        // several bytes. Masking with 0xff stops negative bytes from sign-extending, so every byte
        // prints as exactly two hex digits.
        for (byte each : valueToTransalate.getBytes())
            result.append(String.format("%02x", each & 0xff));

        // %02x gives lowercase digits, which are uppercased here; for example "ok" gives bytes
        // 0x6f and 0x6b, so "6f6b" becomes "6F6B".
        return result.toString().toUpperCase();
    }



}//StringUtils()
