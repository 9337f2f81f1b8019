/*
 * Plain stand-in for an IDTech card reader, on the audio jack or on USB, with only the members the
 * app's IDTech reader calls. Its presence and the card presented to it are those of
 * standin.PresentedCard (the same system properties as the audio-jack reader stand-in); a chip
 * read gives the card's EMV data as the reader's kernel would, a swipe its clear tracks.
 */
package idtech;

import com.datecs.audioreaderemv.backend.EMVProcessorHelper;
import com.datecs.audioreaderemv.tlv.BerTlv;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import standin.PresentedCard;

public class IDTechDevice {

    private final boolean usb;
    private final Map<String, String> settings = new HashMap<>();

    public static class CardRead {
        public final String track1;
        public final String track2;
        /** The chip's EMV data as BER-TLV; null for a swipe. */
        public final byte[] emvData;

        CardRead(String track1, String track2, byte[] emvData) {
            this.track1 = track1;
            this.track2 = track2;
            this.emvData = emvData;
        }
    }

    private IDTechDevice(boolean usb) {
        this.usb = usb;
    }

    public static IDTechDevice connect(boolean usb) throws IOException {
        if (!PresentedCard.readerConnected()) {
            throw new IOException(usb ? "No hay lector IDTech en el puerto USB" : "No hay lector IDTech en el conector de audio");
        }
        return new IDTechDevice(usb);
    }

    public String getSerialNumber() {
        return PresentedCard.serialNumber();
    }

    public String getFirmwareVersion() {
        return usb ? "IDTech USB 1.0" : "IDTech Audio 1.0";
    }

    /** A USB reader is powered by the phone. */
    public int getBatteryLevel() {
        return usb ? 100 : PresentedCard.batteryLevel();
    }

    /**
     * Loads the reader settings: Setting elements with a name and a value.
     */
    public void loadConfiguration(InputStream xml) throws IOException {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("Setting");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element setting = (Element) nodes.item(i);
                settings.put(setting.getAttribute("name"), setting.getAttribute("value"));
            }
        } catch (Exception e) {
            throw new IOException("Configuracion del lector invalida: " + e.getMessage());
        } finally {
            xml.close();
        }
    }

    public String getSetting(String name) {
        return settings.get(name);
    }

    /**
     * Reads the card the way asked: a chip read wants an inserted card and gives its EMV data with
     * the transaction date (9A), a swipe gives the tracks.
     */
    public CardRead readCard(boolean chip, int timeoutMillis, String amount) throws IOException {
        if (!(chip ? PresentedCard.CHIP : PresentedCard.SWIPE).equals(PresentedCard.kind())) {
            throw new IOException(chip ? "No se inserto una tarjeta con chip" : "No se deslizo una tarjeta");
        }
        if (!chip) {
            return new CardRead(PresentedCard.track1(), PresentedCard.track2(), null);
        }
        List<BerTlv> data = PresentedCard.chipData(new BigDecimal(amount).movePointRight(2).longValueExact());
        data.add(EMVProcessorHelper.createTlv(0x9A, EMVProcessorHelper.encodeTransactionDate(Calendar.getInstance())));
        return new CardRead(null, null, BerTlv.listToByteArray(data));
    }

    public void close() {
    }
}
