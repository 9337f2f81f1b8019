/*
 * Collects everything about one sale in a mutable object. loadDataFromTransactionDataRequest
 * copies the sale side from the app's request, and the card side, currency and entry mode arrive
 * through setters. HttpSwitchConnector then reads both when it builds a purchase or check-in. A
 * few getters derive display or wire forms from the raw values instead of storing them, and
 * toString gives a log line that shows the masked PAN in place of the raw one.
 */
package com.sf.upos.reader;

import com.sf.utils.StringUtils;

/**
 * The card and sale data of one transaction, as a reader gathers it for the switch. The masked PAN
 * and the *Ex views are derived from the raw values.
 */
public class TransactionData {

    /**
     * Kept as text; the connector turns it into a double when it sends it.
     */
    private String amount;
    /**
     * May stay null, and a purchase then leaves the fee out of its message.
     */
    private String feeAmount;
    private String user;
    private String latitud;
    private String longitud;
    /**
     * Travels to the switch as the retrieval reference code.
     */
    private String transactionID;
    private String terminalID;
    private String transactionCurrencyCode;
    /**
     * TransactionDataResult treats the value 1 as a swipe.
     */
    private int posEntryMode;
    private String reference1;
    private String reference2;
    private String mesa;
    private String mesero;
    private String turno;
    private String field1;
    private String field2;
    /**
     * Unlike field1 and field2, this one is sent: it becomes msr1 of a purchase.
     */
    private String field3;
    private String rawPAN;
    private String cardHolderName;
    /** YYMM from a swiped track, YYMMDD from a chip's tag 5F24. */
    private String expirationDate;
    /**
     * Stored as given; getTrackIIEx derives the swiped form from it on every call.
     */
    private String trackII;
    private String cvv;
    /**
     * Sent as msr3 of a purchase and as the tokens of a check-in.
     */
    private String ez;
    private String crcez;
    private String terminalType;
    private String terminalCountryCode;
    private String dedicatedFileName;
    private String appCryptogram;
    private String cryptoInfoData;
    private String applicationTransactionCounter;
    private String applicationInterchangeProfile;
    private String unpredictableNumber;
    private String terminalVerificationResult;
    private String issuerApplicationData;
    private String panSequenceNumber;
    private String cvmResults;
    /**
     * Sent whole as the EMV tags of a purchase.
     */
    private String tlv;

    public void loadDataFromTransactionDataRequest(TransactionDataRequest request) {
        // Only the sale fields are copied; card data, currency code and entry mode are not
        // touched, so calling this after a card read does not wipe them.
        amount = request.getAmount();
        feeAmount = request.getFeeAmount();
        user = request.getUser();
        latitud = request.getLatitud();
        longitud = request.getLongitud();
        transactionID = request.getTransactionID();
        terminalID = request.getTerminalID();
        reference1 = request.getReference1();
        reference2 = request.getReference2();
        mesa = request.getMesa();
        mesero = request.getMesero();
        turno = request.getTurno();
        field1 = request.getField1();
        field2 = request.getField2();
        field3 = request.getField3();
    }

    /**
     * The first six and last four digits with StringUtils.MIDDLE_MASKED_PAN between them, so a
     * 16-digit PAN keeps its last four from index 12.
     */
    public String getMaskedPAN() {
        // Below ten characters the first six and the last four would overlap, so the value, or
        // null, is returned unchanged. A 19-digit PAN keeps its last four from index 15.
        if (rawPAN == null || rawPAN.length() < 10) {
            return rawPAN;
        }
        return rawPAN.substring(0, 6) + StringUtils.MIDDLE_MASKED_PAN + rawPAN.substring(rawPAN.length() - 4);
    }

    /**
     * The expiry as shown on a card, MM/YY.
     */
    public String getExpirationDateEx() {
        if (expirationDate == null || expirationDate.length() < 4) {
            return expirationDate;
        }
        // The two YY characters move behind the two MM characters; a YYMMDD value loses its day,
        // so both stored forms end up as MM, slash, YY. A value shorter than four characters is
        // returned as stored.
        return expirationDate.substring(2, 4) + StringUtils.SLASH + expirationDate.substring(0, 2);
    }

    /**
     * Track II in its swiped form: a chip's track 2 equivalent has its "D" separator turned into
     * "=" and its "F" padding dropped.
     */
    public String getTrackIIEx() {
        if (trackII == null) {
            return null;
        }
        // Every separator is replaced, not only the first, and only a run of F at the very end is
        // dropped: a value ending in FFF loses all three, while an F elsewhere stays.
        return trackII.replace(StringUtils.D_SEPARATOR, StringUtils.EQUAL_SEPARATOR).replaceAll("F+$", "");
    }

    /**
     * The chip application's identifier, which is its dedicated file name (tag 84).
     */
    public String getAID() {
        return dedicatedFileName;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getFeeAmount() {
        return feeAmount;
    }

    public void setFeeAmount(String feeAmount) {
        this.feeAmount = feeAmount;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getLatitud() {
        return latitud;
    }

    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    public String getLongitud() {
        return longitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public String getTerminalID() {
        return terminalID;
    }

    /**
     * Not set by loadDataFromTransactionDataRequest; it is sent as the currency code of both
     * purchase and check-in.
     */
    public String getTransactionCurrencyCode() {
        return transactionCurrencyCode;
    }

    public void setTransactionCurrencyCode(String transactionCurrencyCode) {
        this.transactionCurrencyCode = transactionCurrencyCode;
    }

    public int getPosEntryMode() {
        return posEntryMode;
    }

    /**
     * Read back by doPurchase as the message's entry mode.
     */
    public void setPosEntryMode(int posEntryMode) {
        this.posEntryMode = posEntryMode;
    }

    public String getReference1() {
        return reference1;
    }

    public void setReference1(String reference1) {
        this.reference1 = reference1;
    }

    public String getReference2() {
        return reference2;
    }

    public void setReference2(String reference2) {
        this.reference2 = reference2;
    }

    public void setMesa(String mesa) {
        this.mesa = mesa;
    }

    public void setMesero(String mesero) {
        this.mesero = mesero;
    }

    public void setTurno(String turno) {
        this.turno = turno;
    }

    public void setField1(String field1) {
        this.field1 = field1;
    }

    public void setField2(String field2) {
        this.field2 = field2;
    }

    public String getField3() {
        return field3;
    }

    public void setField3(String field3) {
        this.field3 = field3;
    }

    /**
     * The full number, sent as it is in a purchase; displays use getMaskedPAN.
     */
    public String getRawPAN() {
        return rawPAN;
    }

    public void setRawPAN(String rawPAN) {
        this.rawPAN = rawPAN;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    /**
     * A purchase sends this stored form, not the MM/YY view.
     */
    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getTrackII() {
        return trackII;
    }

    public void setTrackII(String trackII) {
        this.trackII = trackII;
    }

    /**
     * Sent as the cvc of a purchase.
     */
    public String getCVV() {
        return cvv;
    }

    public void setCVV(String cvv) {
        this.cvv = cvv;
    }

    public String getEz() {
        return ez;
    }

    public void setEz(String ez) {
        this.ez = ez;
    }

    public void setCrcez(String crcez) {
        this.crcez = crcez;
    }

    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    public void setTerminalCountryCode(String terminalCountryCode) {
        this.terminalCountryCode = terminalCountryCode;
    }

    /**
     * Read back through getAID, not under its own name.
     */
    public void setDedicatedFileName(String dedicatedFileName) {
        this.dedicatedFileName = dedicatedFileName;
    }

    public String getAppCryptogram() {
        return appCryptogram;
    }

    public void setAppCryptogram(String appCryptogram) {
        this.appCryptogram = appCryptogram;
    }

    public void setCryptoInfoData(String cryptoInfoData) {
        this.cryptoInfoData = cryptoInfoData;
    }

    public void setApplicationTransactionCounter(String applicationTransactionCounter) {
        this.applicationTransactionCounter = applicationTransactionCounter;
    }

    public void setApplicationInterchangeProfile(String applicationInterchangeProfile) {
        this.applicationInterchangeProfile = applicationInterchangeProfile;
    }

    public void setUnpredictableNumber(String unpredictableNumber) {
        this.unpredictableNumber = unpredictableNumber;
    }

    public void setTerminalVerificationResult(String terminalVerificationResult) {
        this.terminalVerificationResult = terminalVerificationResult;
    }

    public void setIssuerApplicationData(String issuerApplicationData) {
        this.issuerApplicationData = issuerApplicationData;
    }

    public void setPanSequenceNumber(String panSequenceNumber) {
        this.panSequenceNumber = panSequenceNumber;
    }

    public void setCVMResults(String cvmResults) {
        this.cvmResults = cvmResults;
    }

    public String getTlv() {
        return tlv;
    }

    public void setTlv(String tlv) {
        this.tlv = tlv;
    }

    /**
     * Leaves out the raw PAN, track II, CVV, cardholder name, ez and tlv; the PAN appears only
     * masked, and the AID comes from getAID.
     */
    public String toString() {
        return new StringBuilder()
                .append("transactionID=").append(transactionID)
                .append(", amount=").append(amount)
                .append(", feeAmount=").append(feeAmount)
                .append(", posEntryMode=").append(posEntryMode)
                .append(", maskedPAN=").append(getMaskedPAN())
                .append(", expirationDate=").append(expirationDate)
                .append(", AID=").append(getAID())
                .append(", terminalType=").append(terminalType)
                .append(", currency=").append(transactionCurrencyCode)
                .append(", country=").append(terminalCountryCode)
                .append(", ATC=").append(applicationTransactionCounter)
                .append(", cryptoInfoData=").append(cryptoInfoData)
                .append(", AIP=").append(applicationInterchangeProfile)
                .append(", UN=").append(unpredictableNumber)
                .append(", TVR=").append(terminalVerificationResult)
                .append(", IAD=").append(issuerApplicationData)
                .append(", panSequence=").append(panSequenceNumber)
                .append(", CVMResults=").append(cvmResults)
                .append(", crcez=").append(crcez)
                .toString();
    }
}
