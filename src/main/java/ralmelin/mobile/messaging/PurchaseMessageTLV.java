/*
 * Carries the fields of a purchase request and converts them to and from a flat JSON object keyed
 * by short codes such as "am" and "pe". Public getters and setters hold the values. toJSON writes
 * every field under its key and returns the text. fromJSON parses text and, for most keys, runs a
 * private reader that either stores the value through the public setter or appends a labeled
 * message to a shared StringBuilder. Once every reader has run, any collected messages are thrown
 * together as one RuntimeException, and text that is not valid JSON becomes an
 * IllegalArgumentException.
 */
package ralmelin.mobile.messaging;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Fields start at their defaults and change only through setters or fromJSON. A key missing from
 * the input leaves the field with whatever value it already had.
 */
public class PurchaseMessageTLV implements JSONAble {


    /**
     * Used only as the initial liquidation value, so output carries "1" when neither
     * setLiquidation nor an "liq" key changed it.
     */
    private static final String DEFAULT_DRAFT_CAPTURE = "1";

    /**
     * Each key is used both by toJSON to write and by fromJSON to read, so renaming one changes
     * the message format in both directions.
     */
    private static final String AMOUNT = "am";
    private static final String FEE_AMOUNT = "fam";
    private static final String POS_ENTRY_MODE = "pe";
    private static final String USER = "us";
    private static final String LATITUD = "lt";
    private static final String LONGITUD = "lg";
    private static final String RETRIEVAL_REFERENCE_CODE = "rrc";
    private static final String CURRENCY_CODE = "cc";
    private static final String PLAN_ID = "pid";
    private static final String QTY_PAY  = "qpy";
    private static final String GRACE_NUMBER = "gnu";
    private static final String LIQUIDATION = "liq";
    private static final String CVC = "cvc";
    private static final String REFERENCE_ONE = "ref1";
    private static final String REFERENCE_TWO = "ref2";
    private static final String EMV_TAGS = "tlv";
    private static final String MSR1 = "msr1";
    private static final String MSR2 = "msr2";
    private static final String MSR3 = "msr3";
    private static final String CARD_NUMBER = "cn";
    private static final String EXPIRATION_DATE = "expdate";
    private static final String TRACK_1 = "tr1";
    private static final String TRACK_2 = "tr2";
    private static final String CARDHOLDER_NAME = "chn";

    /**
     * Boxed and null until set; toJSON passes it to put as it stands, and fromJSON requires it.
     */
    private Double amount;
    /**
     * Starts at zero, so a message parsed without "fam" still holds 0.0 when written out again.
     */
    private Double feeAmount = 0d;
    /**
     * Primitive ints such as this one, planID, quantityPay and graceNumber default to 0 and are
     * always written by toJSON, even when never set.
     */
    private int posEntryMode;
    private String user;
    private String latitud;
    private String longitud;
    private String retrievalReferenceCode;
    private String currencyCode;
    private int planID;
    private int quantityPay;
    private int graceNumber;
    private String liquidation = DEFAULT_DRAFT_CAPTURE;
    private String cvc;
    private String reference1;
    private String reference2;
    private String emvTags;
    private String msr1;
    private String msr2;
    private String msr3;
    private String cardNumber;
    private String expirationDate;
    private String track1;
    private String track2;
    private String cardHolderName;

    public PurchaseMessageTLV() {

    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    /**
     * Required field: the value is read as a string and parsed with Double.valueOf, so
     * "am":"25.75" stores 25.75. Any failure leaves amount unchanged and only records a message.
     */
    private void setAmount(JSONObject jsonObject, StringBuilder stringBuilder) {
        if (jsonObject.has(AMOUNT)) {
            try {
                setAmount(Double.valueOf(jsonObject.getString(AMOUNT)));
            } catch (NumberFormatException e) {
                e.printStackTrace(System.err);
                // A value such as "25,75" reaches this branch through Double.valueOf and adds
                // "Cantidad(FORMATO_INCORRECTO) ". The JSON branch below has its own code, so the
                // message shows which step failed.
                stringBuilder.append("Cantidad" + "(" + "FORMATO_INCORRECTO" + ") ");
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                stringBuilder.append("Cantidad" + "(" + "FORMATO_INCORRECTO_JSON" + ") ");
            }
        } else {
            // An absent amount adds "Cantidad(REQUERIDA) ". This is the only message using the
            // feminine form of the word.
            stringBuilder.append("Cantidad" + "(" + "REQUERIDA" + ") ");
        }
    }

    public Double getFeeAmount() {
        return feeAmount;
    }

    public void setFeeAmount(Double feeAmount) {
        this.feeAmount = feeAmount;
    }

    /**
     * Optional: without "fam" nothing is appended and feeAmount keeps its current value, which is
     * 0.0 for a fresh object.
     */
    private void setFeeAmount(JSONObject jsonObject, StringBuilder errors) {
        if (jsonObject.has(FEE_AMOUNT)) {
            try {
                setFeeAmount(Double.valueOf(jsonObject.getString(FEE_AMOUNT)));
            } catch (NumberFormatException e) {
                e.printStackTrace(System.err);
                errors.append("Propina" + "(" + "FORMATO_INCORRECTO" + ") ");
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                errors.append("Propina" + "(" + "FORMATO_INCORRECTO_JSON" + ") ");
            }
        }
    }

    public int getPosEntryMode() {
        return posEntryMode;
    }

    public void setPosEntryMode(int posEntryMode) {
        this.posEntryMode = posEntryMode;
    }

    /**
     * Required integer read with getInt, so a value that cannot be taken as an int is reported as
     * a format error rather than being stored.
     */
    private void setPosEntryMode(JSONObject jsonObject, StringBuilder errors) {
        if (jsonObject.has(POS_ENTRY_MODE)) {
            try {
                setPosEntryMode(jsonObject.getInt(POS_ENTRY_MODE));
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                errors.append("POSEntryMode" + "(" + "FORMATO_INCORRECTO" + ") ");
            }
        } else {
                // Appends "POSEntryMode(Requerido) " with this exact capitalization, which differs
                // from the other required fields.
                errors.append("POSEntryMode" + "(" + "Requerido" + ") ");
        }
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Required: a missing "us" key adds "Usuario(REQUERIDO) " and user stays as it was.
     */
    private void setUser(JSONObject jsonObject, StringBuilder errors) {
        if (jsonObject.has(USER)) {
            try {
                setUser(jsonObject.getString(USER));
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                errors.append("Usuario" + "(" + "FORMATO_INCORRECTO" + ") ");
            }
        }else {
            errors.append("Usuario" + "(" + "REQUERIDO" + ") ");
        }
    }

    public String getLatitud() {
        return latitud;
    }

    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    /**
     * Required; the coordinate is kept as text and not checked as a number, so any string is
     * accepted.
     */
    private void setLatitud(JSONObject jsonObject, StringBuilder errors) {
        if (jsonObject.has(LATITUD)) {
            try {
                setLatitud(jsonObject.getString(LATITUD));
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                errors.append("Latitud" + "(" + "FORMATO_INCORRECTO" + ") ");
            }
        }else {
            errors.append("Latitud" + "(" + "REQUERIDO" + ") ");
        }
    }

    public String getLongitud() {
        return longitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }

    /**
     * Required and stored as text, in the same way as latitud.
     */
    private void setLongitud(JSONObject jsonObject, StringBuilder errors) {
        if (jsonObject.has(LONGITUD)) {
            try {
                setLongitud(jsonObject.getString(LONGITUD));
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                errors.append("Longitud" + "(" + "FORMATO_INCORRECTO" + ") ");
            }
        }else {
            errors.append("Longitud" + "(" + "REQUERIDO" + ") ");
        }
    }

    public String getRetrievalReferenceCode() {
        return retrievalReferenceCode;
    }

    public void setRetrievalReferenceCode(String retrievalReferenceCode) {
        this.retrievalReferenceCode = retrievalReferenceCode;
    }

    /**
     * Required: a missing "rrc" key adds "RRC(REQUERIDO) ".
     */
    private void setRetrievalReferenceCode(JSONObject jsonObject, StringBuilder errors) {
        if (jsonObject.has(RETRIEVAL_REFERENCE_CODE)) {
            try {
                setRetrievalReferenceCode(jsonObject.getString(RETRIEVAL_REFERENCE_CODE));
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                errors.append("RRC" + "(" + "FORMATO_INCORRECTO" + ") ");
            }
        }else {
            errors.append("RRC" + "(" + "REQUERIDO" + ") ");
        }
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * Required: a missing "cc" key adds "Moneda(REQUERIDO) ". The code is stored as given, without
     * checking its form.
     */
    private void setCurrencyCode(JSONObject jsonObject, StringBuilder errors) {
        if (jsonObject.has(CURRENCY_CODE)) {
            try {
                setCurrencyCode(jsonObject.getString(CURRENCY_CODE));
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                errors.append("Moneda" + "(" + "FORMATO_INCORRECTO" + ") ");
            }
        } else {
            errors.append("Moneda" + "(" + "REQUERIDO" + ") ");
        }
    }

    public int getPlanID() {
        return planID;
    }

    public void setPlanID(int planID) {
        this.planID = planID;
    }
    /**
     * Optional integer: when "pid" is absent, planID keeps its value, 0 on a fresh object, and no
     * message is added.
     */
    private void setPlanID(JSONObject jsonObject, StringBuilder errors) {
        if (jsonObject.has(PLAN_ID)) {
            try {
                setPlanID(jsonObject.getInt(PLAN_ID));
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                errors.append("PlanID" + "(" + "FORMATO_INCORRECTO" + ") ");
            }
        }
    }

    public int getQuantityPay() {
        return quantityPay;
    }

    public void setQuantityPay(int quantityPay) {
        this.quantityPay = quantityPay;
    }

    /**
     * Optional integer read the same way as planID; the grace reader below follows the same rule.
     */
    private void setQuantityPay(JSONObject jsonObject, StringBuilder errors) {
        if (jsonObject.has(QTY_PAY)) {
            try {
                setQuantityPay(jsonObject.getInt(QTY_PAY));
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                errors.append("Numero de Pagos" + "(" + "FORMATO_INCORRECTO" + ") ");
            }
        }
    }

    public int getGraceNumber() {
        return graceNumber;
    }

    public void setGraceNumber(int graceNumber) {
        this.graceNumber = graceNumber;
    }

    private void setGraceNumber(JSONObject jsonObject, StringBuilder errors) {
        if (jsonObject.has(GRACE_NUMBER)) {
            try {
                setGraceNumber(jsonObject.getInt(GRACE_NUMBER));
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                errors.append("Periodo de Gracia" + "(" + "FORMATO_INCORRECTO" + ") ");
            }
        }
    }

    public String getLiquidation() {
        return liquidation;
    }

    public void setLiquidation(String liquidation) {
        this.liquidation = liquidation;
    }
    /**
     * Optional: when "liq" is absent, the default "1" from DEFAULT_DRAFT_CAPTURE remains.
     */
    private void setLiquidation(JSONObject jsonObject, StringBuilder errors) {
        if (jsonObject.has(LIQUIDATION)) {
            try {
                setLiquidation(jsonObject.getString(LIQUIDATION));
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                errors.append("Liquidacion" + "(" + "FORMATO_INCORRECTO" + ") ");
            }
        }
    }

    public String getCvc() {
        return cvc;
    }

    public void setCvc(String cvc) {
        this.cvc = cvc;
    }
    /**
     * Optional; this label is written directly as "Cvc(" and produces "Cvc(FORMATO_INCORRECTO) ".
     */
    private void setCvc(JSONObject jsonObject, StringBuilder errors) {
        if (jsonObject.has(CVC)) {
            try {
                setCvc(jsonObject.getString(CVC));
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                errors.append("Cvc(" + "FORMATO_INCORRECTO" + ") ");
            }
        }
    }

    public String getReference1() {
        return reference1;
    }

    public void setReference1(String reference1) {
        this.reference1 = reference1;
    }

    /**
     * Optional free-text references, stored as given; reference2 below behaves identically.
     */
    private void setReference1(JSONObject jsonObject, StringBuilder errors) {
        if (jsonObject.has(REFERENCE_ONE)) {
            try {
                setReference1(jsonObject.getString(REFERENCE_ONE));
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                errors.append("Referencia1" + "(" + "FORMATO_INCORRECTO" + ") ");
            }
        }
    }

    public String getReference2() {
        return reference2;
    }

    public void setReference2(String reference2) {
        this.reference2 = reference2;
    }
    private void setReference2(JSONObject jsonObject, StringBuilder errors) {
        if (jsonObject.has(REFERENCE_TWO)) {
            try {
                setReference2(jsonObject.getString(REFERENCE_TWO));
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                errors.append("Referencia2" + "(" + "FORMATO_INCORRECTO" + ") ");
            }
        }
    }

    public String getEmvTags() {
        return emvTags;
    }

    public void setEmvTags(String emvTags) {
        this.emvTags = emvTags;
    }
    /**
     * Optional; the tag data is stored as one opaque string and is not parsed here.
     */
    private void setEmvTags(JSONObject jsonObject, StringBuilder errors) {
        if (jsonObject.has(EMV_TAGS)) {
            try {
                setEmvTags(jsonObject.getString(EMV_TAGS));
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                errors.append("Tags EMV" + "(" + "FORMATO_INCORRECTO" + ") ");
            }
        }
    }

    public String getMsr1() {
        return msr1;
    }

    public void setMsr1(String msr1) {
        this.msr1 = msr1;
    }
    /**
     * Optional; msr1, msr2 and msr3 are each stored as given, with a message only when getString
     * fails.
     */
    private void setMsr1(JSONObject jsonObject, StringBuilder errors) {
        if (jsonObject.has(MSR1)) {
            try {
                setMsr1(jsonObject.getString(MSR1));
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                errors.append("MSR1" + "(" + "FORMATO_INCORRECTO" + ") ");
            }
        }
    }

    public String getMsr2() {
        return msr2;
    }

    public void setMsr2(String msr2) {
        this.msr2 = msr2;
    }
    private void setMsr2(JSONObject jsonObject, StringBuilder errors) {
        if (jsonObject.has(MSR2)) {
            try {
                setMsr2(jsonObject.getString(MSR2));
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                errors.append("MSR2" + "(" + "FORMATO_INCORRECTO" + ") ");
            }
        }
    }

    public String getMsr3() {
        return msr3;
    }

    public void setMsr3(String msr3) {
        this.msr3 = msr3;
    }

    private void setMsr3(JSONObject jsonObject, StringBuilder errors) {
        if (jsonObject.has(MSR3)) {
            try {
                setMsr3(jsonObject.getString(MSR3));
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                errors.append("MSR3" + "(" + "FORMATO_INCORRECTO" + ") ");
            }
        }
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    /**
     * Optional; this label has a space before the parenthesis, giving "CARD_NUMBER
     * (FORMATO_INCORRECTO) ", as the expiration date label does.
     */
    private void setCardNumber(JSONObject jsonObject, StringBuilder errors) {
        if (jsonObject.has(CARD_NUMBER)) {
            try {
                setCardNumber(jsonObject.getString(CARD_NUMBER));
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                errors.append("CARD_NUMBER" + " (" + "FORMATO_INCORRECTO" + ") ");
            }
        }
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }
    private void setExpirationDate(JSONObject jsonObject, StringBuilder errors) {
        if (jsonObject.has(EXPIRATION_DATE)) {
            try {
                setExpirationDate(jsonObject.getString(EXPIRATION_DATE));
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                errors.append("EXPIRATION_DATE" + " (" + "FORMATO_INCORRECTO" + ") ");
            }
        }
    }

    /**
     * Cardholder name and the two track fields have no reader helper; fromJSON reads them inline.
     */
    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    /**
     * Builds the message from the getters in a fixed order and returns its text. Any exception
     * from put is replaced by a generic RuntimeException, so the cause is visible only in the
     * trace printed to System.err.
     */
    @Override
    public String toJSON() {

        JSONObject jsonObject = new JSONObject();

        try {

            // Amount and fee are passed as Double objects, while the int fields below go through
            // the int overload of put.
            jsonObject.put(AMOUNT, getAmount());
            jsonObject.put(FEE_AMOUNT, getFeeAmount());
            jsonObject.put(POS_ENTRY_MODE, getPosEntryMode());
            jsonObject.put(USER, getUser());
            jsonObject.put(LATITUD, getLatitud());
            jsonObject.put(LONGITUD, getLongitud());
            jsonObject.put(RETRIEVAL_REFERENCE_CODE, getRetrievalReferenceCode());
            jsonObject.put(CURRENCY_CODE, getCurrencyCode());
            jsonObject.put(PLAN_ID, getPlanID());
            jsonObject.put(QTY_PAY, getQuantityPay());
            jsonObject.put(GRACE_NUMBER, getGraceNumber());
            // Written from the getter, so unless changed it is the "1" default.
            jsonObject.put(LIQUIDATION, getLiquidation());
            jsonObject.put(CVC, getCvc());
            jsonObject.put(REFERENCE_ONE, getReference1());
            jsonObject.put(REFERENCE_TWO, getReference2());
            jsonObject.put(EMV_TAGS, getEmvTags());
            jsonObject.put(MSR1, getMsr1());
            jsonObject.put(MSR2, getMsr2());
            jsonObject.put(MSR3, getMsr3());
            jsonObject.put(CARD_NUMBER, getCardNumber());
            jsonObject.put(EXPIRATION_DATE, getExpirationDate());
            jsonObject.put(TRACK_1, getTrack1());
            jsonObject.put(TRACK_2, getTrack2());
            jsonObject.put(CARDHOLDER_NAME, getCardHolderName());

        } catch (Exception e) {
            e.printStackTrace(System.err);
            throw new RuntimeException("No fue posible construir el mensaje, revisar los datos");
        }
        // The text is produced after every put has succeeded; an exception above means no text is
        // returned.
        return jsonObject.toString();
    }


    // Each field helper appends its validation error; all errors are reported together.
    @Override
    public void fromJSON(String data) {

        try {

            // Text that is not a JSON object throws JSONException here, which the catch below
            // turns into IllegalArgumentException before any field changes.
            JSONObject jsonObject = new JSONObject(data);

            // Each helper adds entries of the form "Label(CODE) ", so an empty buffer after all
            // helpers means every field was accepted.
            StringBuilder stringBuilder = new StringBuilder();

            // The call order fixes the message order. An empty object {} yields
            // "Cantidad(REQUERIDA) POSEntryMode(Requerido) Usuario(REQUERIDO) Latitud(REQUERIDO)
            // Longitud(REQUERIDO) RRC(REQUERIDO) Moneda(REQUERIDO) ".
            setAmount(jsonObject, stringBuilder);
            setFeeAmount(jsonObject, stringBuilder);
            setPosEntryMode(jsonObject, stringBuilder);
            setUser(jsonObject, stringBuilder);
            setLatitud(jsonObject, stringBuilder);
            setLongitud(jsonObject, stringBuilder);
            setRetrievalReferenceCode(jsonObject, stringBuilder);
            setCurrencyCode(jsonObject, stringBuilder);
            // From here on, every field is optional, so it can add only format errors and never a
            // missing-field message.
            setPlanID(jsonObject, stringBuilder);
            setQuantityPay(jsonObject, stringBuilder);
            setGraceNumber(jsonObject, stringBuilder);
            setLiquidation(jsonObject, stringBuilder);
            setCvc(jsonObject, stringBuilder);
            setReference1(jsonObject, stringBuilder);
            setReference2(jsonObject, stringBuilder);
            setEmvTags(jsonObject, stringBuilder);
            setMsr1(jsonObject, stringBuilder);
            setMsr2(jsonObject, stringBuilder);
            setMsr3(jsonObject, stringBuilder);
            setCardNumber(jsonObject, stringBuilder);
            setExpirationDate(jsonObject, stringBuilder);
            // Track 1, track 2 and the cardholder name are optional and stored as given.
            if (jsonObject.has(TRACK_1)) {
                // A getString failure here is not collected: the JSONException goes to the catch
                // below, and any messages already gathered are dropped in favor of the generic
                // one.
                setTrack1(jsonObject.getString(TRACK_1));
            }
            if (jsonObject.has(TRACK_2)) {
                setTrack2(jsonObject.getString(TRACK_2));
            }
            if (jsonObject.has(CARDHOLDER_NAME)) {
                setCardHolderName(jsonObject.getString(CARDHOLDER_NAME));
            }

            // Checked only after every field has been processed. Values that parsed are already
            // stored on this object even when the exception is thrown.
            if (stringBuilder.toString().length() > 0) {
                // This RuntimeException is not a JSONException, so it passes through the catch
                // below with the collected messages as its text.
                throw new RuntimeException(stringBuilder.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace(System.err);
            // Callers get only this fixed text; the parser's own detail is printed to System.err
            // above.
            throw new IllegalArgumentException("Formato de Mensaje Incorrecto");
        }
    }
}
