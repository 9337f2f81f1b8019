/*
 * Stand-in for the card reader SDK's EMV helpers (the SDK is not served by any registry): plain
 * working code with only the members the project calls.
 */
package com.datecs.audioreaderemv.backend;

import com.datecs.audioreaderemv.tlv.BerTlv;
import com.datecs.audioreaderemv.tlv.Tag;
import com.datecs.audioreaderemv.util.HexUtil;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * EMV value encodings: the sequence counter (9F41) and date (9A) and time (9F21) as BCD digits,
 * the authorised amount (81) as a 4-byte binary count of cents.
 */
public class EMVProcessorHelper {

    public static BerTlv createTlv(int tag, String hexValue) {
        return new BerTlv(new Tag(tag), HexUtil.hexStringToByteArray(hexValue, ' '));
    }

    public static String encodeTransactionSequence(int sequence) {
        return String.format("%08d", sequence);
    }

    /**
     * "12.50" gives 1250 cents, "000004E2".
     */
    public static String encodeAmount(String amount) {
        return String.format("%08X", new BigDecimal(amount).movePointRight(2).intValueExact());
    }

    public static String encodeTransactionDate(Calendar calendar) {
        return String.format("%02d%02d%02d", calendar.get(Calendar.YEAR) % 100,
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static String encodeTransactionTime(Calendar calendar) {
        return String.format("%02d%02d%02d", calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    public static int decodeInt(byte[] data) {
        int value = 0;
        for (byte b : data) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static String getMessageResultDescription(int result) {
        switch (result) {
            case 0:
                return "Operacion exitosa";
            case 1:
                return "Tiempo de espera agotado";
            case 2:
                return "No hay tarjeta en el lector";
            case 3:
                return "Datos invalidos";
            case 4:
                return "Parametros EMV no cargados";
            default:
                return "Resultado desconocido (" + result + ")";
        }
    }

    public static String getReaderStateDescription(int state) {
        switch (state) {
            case 0:
                return "Sin parametros EMV";
            case 1:
                return "Parametros EMV cargados";
            default:
                return "Estado desconocido (" + state + ")";
        }
    }
}
