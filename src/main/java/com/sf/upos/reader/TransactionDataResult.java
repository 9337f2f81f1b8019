/*
 * Holds what a reader or the switch connector reports back after an operation. Every field starts
 * empty and is filled by whoever produces the result, and RESP_CODE_OK names the success code for
 * comparisons. getPosEntryMode is the only getter that computes its value instead of returning a
 * stored one.
 */
package com.sf.upos.reader;

/**
 * The outcome of a transaction or of a switch operation. Response code 0 (RESP_CODE_OK) is the
 * only success; a result nobody has set a code on is declined (-1). Other codes the readers use:
 * -2 broken transaction, -3 reversal asked by the reader, -4 reader not connected, -6 chip card
 * swiped, -7 unreadable track data.
 */
public class TransactionDataResult {

    public static final int RESP_CODE_OK = 0;
    /** The entry mode TransactionData gives a swiped card. */
    private static final int POS_ENTRY_MODE_SWIPE = 1;

    private int responseCode = -1;
    private String responseCodeDescription;
    private int posEntryMode;
    private boolean swiped;
    private String amount;
    private String transactionID;
    private String maskedPAN;
    private String authorizationNumber;
    private String issuerName;
    private String productName;
    private String productType;
    private String tracingNumber;
    private String batNumberInternal;
    private String cardHolderName;
    private String feeAmount;
    private String arqc;
    private String expirationDate;
    private String aid;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * For a failed connection, the text send built from the exception; for a report, the JSON list
     * that ISwitchConnector describes.
     */
    public String getResponseCodeDescription() {
        return responseCodeDescription;
    }

    public void setResponseCodeDescription(String responseCodeDescription) {
        this.responseCodeDescription = responseCodeDescription;
    }

    /**
     * "swipe" for a swiped card; the reader then waits for the card holder before it reports the
     * result.
     */
    public String getPosEntryMode() {
        // 1 gives "swipe"; any other mode comes back as its digits, so an unset result gives "0"
        // and 5 gives "5".
        return posEntryMode == POS_ENTRY_MODE_SWIPE ? "swipe" : String.valueOf(posEntryMode);
    }

    public void setPosEntryMode(int posEntryMode) {
        this.posEntryMode = posEntryMode;
    }

    /**
     * Kept apart from posEntryMode; setting it does not change what getPosEntryMode returns.
     */
    public void setSwiped(boolean swiped) {
        this.swiped = swiped;
    }

    /**
     * Text, like the request's amount; no formatting is applied here.
     */
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    /**
     * Stored as given; unlike TransactionData, this class derives no mask itself.
     */
    public String getMaskedPAN() {
        return maskedPAN;
    }

    public void setMaskedPAN(String maskedPAN) {
        this.maskedPAN = maskedPAN;
    }

    /**
     * Filled by toResult from the switch's answer; the same number is what cancellation and
     * signature send back as "an".
     */
    public String getAuthorizationNumber() {
        return authorizationNumber;
    }

    public void setAuthorizationNumber(String authorizationNumber) {
        this.authorizationNumber = authorizationNumber;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    /**
     * Goes with the authorization number as "ext" when a sale is cancelled or signed.
     */
    public String getTracingNumber() {
        return tracingNumber;
    }

    public void setTracingNumber(String tracingNumber) {
        this.tracingNumber = tracingNumber;
    }

    public void setBatNumberInternal(String batNumberInternal) {
        this.batNumberInternal = batNumberInternal;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public void setFeeAmount(String feeAmount) {
        this.feeAmount = feeAmount;
    }

    public void setARQC(String arqc) {
        this.arqc = arqc;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setAID(String aid) {
        this.aid = aid;
    }
}
