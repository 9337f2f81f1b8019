/*
 * One mutable request object serves every operation. The app fills the fields an operation needs,
 * TransactionData copies the sale part, and HttpSwitchConnector picks the rest by key when it
 * builds report, cancellation, registration and signature bodies. Apart from the initialised
 * terminal ID, operation and chip flag, every field starts null or zero, and fields an operation
 * does not use stay that way.
 */
package com.sf.upos.reader;

/**
 * What the app asks of a reader or of the switch: a sale, a report, a cancellation, a
 * registration or a signature, each using the fields it needs.
 */
public class TransactionDataRequest {

    /** Terminal identification for tag 9F1C: "00000001" as ASCII hex, since no caller sets one. */
    private String terminalID = "3030303030303031";
    /** No caller sets the operation, so every request is a purchase unless it is a check-in. */
    private String operation = "purchase";
    /** Chip unless a swipe is asked for. */
    private boolean isChipReading = true;
    private int rawXmlID;

    private String user;
    private String latitud;
    private String longitud;
    private String transactionID;
    private String amount;
    private String feeAmount;
    private String reference1;
    private String reference2;
    private String authorizationNumber;
    private String tracingNumber;
    private String currencyCode;
    private String email;
    private String merchantID;
    private String userName;
    private String password;
    private String reportDate;
    private String transactionType;
    private String mesa;
    private String mesero;
    private String turno;
    private String field1;
    private String field2;
    private String field3;

    public String getTerminalID() {
        return terminalID;
    }

    public String getOperation() {
        return operation;
    }

    public boolean isChipReading() {
        return isChipReading;
    }

    public void setIsChipReading(boolean isChipReading) {
        this.isChipReading = isChipReading;
    }

    public int getRawXmlID() {
        return rawXmlID;
    }

    public void setRawXmlID(int rawXmlID) {
        this.rawXmlID = rawXmlID;
    }

    /**
     * Sent as "us" in report, cancellation and registration bodies, and copied into
     * TransactionData for a sale.
     */
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Sent as text under "lt" in a cancellation; for a sale it is copied into TransactionData.
     */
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

    /**
     * A cancellation sends this text as "aa" without parsing it; a purchase parses the copy in
     * TransactionData as a double.
     */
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

    /**
     * Sent as "an" by cancellation and signature, together with the tracing number as "ext".
     */
    public String getAuthorizationNumber() {
        return authorizationNumber;
    }

    public void setAuthorizationNumber(String authorizationNumber) {
        this.authorizationNumber = authorizationNumber;
    }

    public String getTracingNumber() {
        return tracingNumber;
    }

    public void setTracingNumber(String tracingNumber) {
        this.tracingNumber = tracingNumber;
    }

    /**
     * Used only by cancellation, as "cc"; loadDataFromTransactionDataRequest does not copy it into
     * TransactionData.
     */
    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * Sent as "em" by both registration and signature.
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Sent as "mid" in a registration, along with the user name as "un".
     */
    public String getMerchantID() {
        return merchantID;
    }

    public void setMerchantID(String merchantID) {
        this.merchantID = merchantID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Sent as given under "pw" in the registration body.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Report date and transaction type go out as "dt" and "tp", as text that is not checked here.
     */
    public String getReportDate() {
        return reportDate;
    }

    public void setReportDate(String reportDate) {
        this.reportDate = reportDate;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    /**
     * Mesa, mesero and turno are only read, by loadDataFromTransactionDataRequest.
     */
    public String getMesa() {
        return mesa;
    }

    public String getMesero() {
        return mesero;
    }

    public String getTurno() {
        return turno;
    }

    public String getField1() {
        return field1;
    }

    public String getField2() {
        return field2;
    }

    /**
     * Ends up as msr1 of a purchase through TransactionData.
     */
    public String getField3() {
        return field3;
    }
}
