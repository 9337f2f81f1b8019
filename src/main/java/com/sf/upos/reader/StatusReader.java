/*
 * Carries a reader's description of itself to the caller. Name, version, serial number and charge
 * can only be written here; only the battery level can be read back.
 */
package com.sf.upos.reader;

/**
 * What a reader reports of itself: identification, serial number and battery. Charge is in volts
 * and level in percent; both stay 0 when the reader gives no battery reading.
 */
public class StatusReader {

    private String name;
    private String version;
    private String serialNumber;
    private double charge;
    private int level;

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setCharge(double charge) {
        this.charge = charge;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
