/*
 * Holds one authorization record: card and authorization numbers, amounts, the transaction date,
 * status, references, the signed flag, printable text, and several extra fields. toJSON turns it
 * into a compact JSON string under short keys. Amounts are written as text, and the date is
 * written both as epoch milliseconds and as a digits-only timestamp. fromJSON reads a string back,
 * filling in defaults for missing keys and turning any failure into IllegalArgumentException. The
 * two methods are not mirror images: fromJSON never reads "dtf", and it fills in defaults for some
 * keys while leaving others untouched.
 */
package ralmelin.mobile.messaging;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.json.me.JSONObject;

/**
 * The field order in toString and the key set in toJSON are independent, so a new field must be
 * added to each place separately.
 */
public class AuthDetail extends Message implements JSONAble {

    private String cardNumber;
    private String authorizationNumber;
    private double authorizationAmount;
    private double authorizationAmountAvailable;
    private String statusDescription;
    /**
     * Serialised as epoch milliseconds under "dt"; after fromJSON it is never null, because a
     * missing key gives Timestamp(0).
     */
    private Timestamp dateTransaction;
    /**
     * Written unchanged under "fdt", and with spaces, colons and dashes removed under "dtf".
     */
    private String formattedDateTransaction;
    private String references;
    private String type;
    private String authorizationRRCExt;
    /**
     * An int rather than a boolean; fromJSON leaves it unchanged when "iss" is absent.
     */
    private int isSigned;
    private String printingInfo;

    /**
     * These short keys are the wire format, so renaming one stops old JSON from being read under
     * the new key.
     */
    private final String CARD_NUMBER                    = "cn";
    private final String AUTHORIZATION_NUMBER           = "an";
    private final String AUTHORIZATION_AMOUNT           = "aa";
    private final String STATUS_DESCRIPTION             = "sd";
    private final String DATE_TRANSACTION               = "dt";
    /**
     * "dtf" holds the 14-digit timestamp that toJSON derives, and fromJSON ignores it.
     */
    private final String DATE_TRANSACTION_FORMATTED     = "dtf";
    /**
     * "fdt" holds the formatted date text exactly as stored, and it is the only formatted-date key
     * fromJSON reads back.
     */
    private final String FORMATTED_DATE_TRANSACTION     = "fdt";
    private final String REFERENCES                     = "ref";
    private final String TYPE                           = "tp";
    private final String AUTHORIZATION_RRCEXT           = "ext";
    private final String IS_SIGNED                      = "iss";
    private final String PRINTING_INFO                  = "pin";
    private final String ADD_AMNT                       = "addA";
    private final String AUTHORIZATION_AMOUNT_AVAILABLE = "ama";
    private final String MESERO                         = "mes";
    private final String FIELD_1                        = "f1";
    private final String FIELD_2                        = "f2";
    private final String FIELD_3                        = "f3";
    private final String NUM_MSI                        = "nmsi";

    public AuthDetail() {}

    public String getPrintingInfo() {
        return printingInfo;
    }

    public void setPrintingInfo(String printingInfo) {
        this.printingInfo = printingInfo;
    }

    public int getIsSigned() {
        return isSigned;
    }

    public void setIsSigned(int isSigned) {
        this.isSigned = isSigned;
    }

    public String getAuthorizationRRCExt() {
        return authorizationRRCExt;
    }

    public void setAuthorizationRRCExt(String authorizationRRCExt) {
        this.authorizationRRCExt = authorizationRRCExt;
    }

    public String getReferences() {
        return references;
    }

    public void setReferences(String references) {
        this.references = references;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormattedDateTransaction() {
        return formattedDateTransaction;
    }

    public void setFormattedDateTransaction(String formattedDateTransaction) {
        this.formattedDateTransaction = formattedDateTransaction;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getAuthorizationNumber() {
        return authorizationNumber;
    }

    public void setAuthorizationNumber(String authorizationNumber) {
        this.authorizationNumber = authorizationNumber;
    }

    public double getAuthorizationAmount() {
        return authorizationAmount;
    }

    public void setAuthorizationAmount(double authorizationAmount) {
        this.authorizationAmount = authorizationAmount;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public Timestamp getDateTransaction() {
        return dateTransaction;
    }

    public void setDateTransaction(Timestamp dateTransaction) {
        this.dateTransaction = dateTransaction;
    }

    /**
     * Unlike the other amounts, this one is written to JSON as a number rather than as text.
     */
    private double addAmount;

    public double getAddAmount() {
        return addAmount;
    }

    public void setAddAmount(double addAmount) {
        this.addAmount = addAmount;
    }


    private String mesero;

    public String getMesero() {
        return mesero;
    }

    public void setMesero(String mesero) {
        this.mesero = mesero;
    }

    private String field1;
    private String field2;
    private String field3;

    public String getField1() {
        return field1;
    }

    public void setField1(String field1) {
        this.field1 = field1;
    }

    public String getField2() {
        return field2;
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

    public double getAuthorizationAmountAvailable() {
        return authorizationAmountAvailable;
    }

    public void setAuthorizationAmountAvailable(double authorizationAmountAvailable) {
        this.authorizationAmountAvailable = authorizationAmountAvailable;
    }

    /**
     * Exceptions are caught and printed, and the partly filled object is still returned, so a
     * failure gives JSON missing the keys after the failing put rather than an error.
     */
    public String toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(CARD_NUMBER, getCardNumber());
            jsonObject.put(AUTHORIZATION_NUMBER, getAuthorizationNumber());
            // Written as text via String.valueOf, so 150.5 becomes "150.5"; fromJSON turns it back
            // into a number with Double.parseDouble.
            jsonObject.put(AUTHORIZATION_AMOUNT, String.valueOf(getAuthorizationAmount()));
            jsonObject.put(AUTHORIZATION_AMOUNT_AVAILABLE, String.valueOf(getAuthorizationAmountAvailable()));
            if(getDateTransaction()!=null){
                // This key is left out when no date is set, so fromJSON will later fall back to
                // Timestamp(0).
                jsonObject.put(DATE_TRANSACTION, getDateTransaction().getTime());
            }
            // Removing the separators turns text shaped like "YYYY-MM-DD HH:MM:SS" into
            // "YYYYMMDDHHMMSS", the same shape as the fallback below.
            if(getFormattedDateTransaction()!=null && getFormattedDateTransaction().length()!=0) {
                jsonObject.put(DATE_TRANSACTION_FORMATTED,
                        getFormattedDateTransaction().replaceAll(" ","").replaceAll(":","").replaceAll("-",""));
            }else if(getDateTransaction()!=null){
                // Fallback when there is no formatted text; with no date at all the key is left out.
                SimpleDateFormat sdf = new SimpleDateFormat();
                // The pattern gives 14 digits using the default time zone, matching the stripped
                // form above.
                sdf .applyPattern("yyyyMMddHHmmss");
                jsonObject.put(DATE_TRANSACTION_FORMATTED, sdf.format(getDateTransaction()));
            }
            jsonObject.put(STATUS_DESCRIPTION, getStatusDescription());
            jsonObject.put(FORMATTED_DATE_TRANSACTION, getFormattedDateTransaction());
            jsonObject.put(TYPE, getType());
            jsonObject.put(REFERENCES, getReferences());
            jsonObject.put(AUTHORIZATION_RRCEXT, getAuthorizationRRCExt());
            jsonObject.put(IS_SIGNED, getIsSigned());
            jsonObject.put(PRINTING_INFO, getPrintingInfo());
            // Boxed as a Double, so the JSON value is a number; fromJSON reads it with getString
            // and then Double.valueOf.
            jsonObject.put(ADD_AMNT, Double.valueOf(getAddAmount()));
            jsonObject.put(MESERO, getMesero());
            jsonObject.put(FIELD_1, getField1());
            jsonObject.put(FIELD_2, getField2());
            jsonObject.put(FIELD_3, getField3());
            // Null values such as an unset numMSI go through JSONObject.put, and how they are
            // stored depends on that library.
            jsonObject.put(NUM_MSI, getNumMSI());
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    return jsonObject.toString();
    }

    /**
     * Keys read with a ternary get a default when absent: null for strings, 0 for amounts, epoch
     * zero for the date, and "NOT SET" for status, formatted date and "ext". Keys read inside the
     * if-blocks below leave the current value alone when absent. A value like "abc" under "aa"
     * makes parseDouble throw. That failure is rethrown as IllegalArgumentException, and fields
     * set before it keep their new values.
     */
    @SuppressWarnings("unused")
    public void fromJSON(String jsonString) {
        try {

            System.out.println("Valor del JSON: "+jsonString);

            JSONObject jsonObject = new JSONObject(jsonString);
            setCardNumber(jsonObject.has(CARD_NUMBER) ? jsonObject.getString(CARD_NUMBER) : null);
            setAuthorizationNumber(jsonObject.has(AUTHORIZATION_NUMBER) ? jsonObject.getString(AUTHORIZATION_NUMBER) : null);
            setAuthorizationAmount(Double.parseDouble(jsonObject.has(AUTHORIZATION_AMOUNT) ? jsonObject.getString(AUTHORIZATION_AMOUNT) : "0"));
            setAuthorizationAmountAvailable(Double.parseDouble(jsonObject.has(AUTHORIZATION_AMOUNT_AVAILABLE) ? jsonObject.getString(AUTHORIZATION_AMOUNT_AVAILABLE) : "0"));
            // Always sets a non-null Timestamp; a missing key gives 0, so a later toJSON writes
            // "dt":0 and a "dtf" for the epoch start.
            setDateTransaction(new Timestamp(jsonObject.has(DATE_TRANSACTION) ? jsonObject.getLong(DATE_TRANSACTION) : 0));
            setStatusDescription(jsonObject.has(STATUS_DESCRIPTION) ? jsonObject.getString(STATUS_DESCRIPTION) : "NOT SET");
            setFormattedDateTransaction(jsonObject.has(FORMATTED_DATE_TRANSACTION) ? jsonObject.getString(FORMATTED_DATE_TRANSACTION) : "NOT SET");
            setAuthorizationRRCExt(jsonObject.has(AUTHORIZATION_RRCEXT) ? jsonObject.getString(AUTHORIZATION_RRCEXT) : "NOT SET");
            // "nmsi" is read here with the defaulted fields, so an absent key resets numMSI to
            // null.
            setNumMSI(jsonObject.has(NUM_MSI) ? jsonObject.getString(NUM_MSI) : null );

            // From here on, a missing key keeps the old value, so reusing one instance for several
            // strings can mix data from different messages.
            if(jsonObject.has(IS_SIGNED)){
                setIsSigned(jsonObject.getInt(IS_SIGNED));
            }

            if(jsonObject.has(PRINTING_INFO)){
                setPrintingInfo(jsonObject.getString(PRINTING_INFO));
            }

            if(jsonObject.has(TYPE)){
                setType(jsonObject.getString(TYPE));
            }

            if(jsonObject.has(ADD_AMNT)){
                setAddAmount(Double.valueOf(jsonObject.getString(ADD_AMNT)));
            }

            if(jsonObject.has(MESERO)){
                setMesero(jsonObject.getString(MESERO));
            }
            if(jsonObject.has(FIELD_1)){
                setField1(jsonObject.getString(FIELD_1));
            }
            if(jsonObject.has(FIELD_2)){
                setField2(jsonObject.getString(FIELD_2));
            }
            if(jsonObject.has(FIELD_3)){
                setField3(jsonObject.getString(FIELD_3));
            }
        } catch (Exception pe) {
            // Only the message text is kept, so the original exception type and stack trace are
            // lost.
            throw new IllegalArgumentException(pe.getMessage());
        }

    }


    /**
     * Joins the values with dashes and leaves a trailing dash; unset values appear as "null".
     */
    public String toString() {
        return new StringBuilder()
                .append(getCardNumber()).append("-")
                .append(getAuthorizationNumber()).append("-")
                .append(getAuthorizationAmount()).append("-")
                .append(getAuthorizationAmountAvailable()).append("-")
                .append(getDateTransaction()).append("-")
                .append(getFormattedDateTransaction()).append("-")
                .append(getStatusDescription()).append("-")
                .append(getNumMSI()).append("-")
                .toString();
    }

    private String numMSI;

    public String getNumMSI() {
        return numMSI;
    }

    public void setNumMSI(String numMSI) {
        this.numMSI = numMSI;
    }

}
