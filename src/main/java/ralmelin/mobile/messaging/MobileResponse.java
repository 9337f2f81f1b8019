/*
 * Converts the switch's answer between JSON text and four fields, each stored under a short key.
 * toJSON writes every field. fromJSON requires only the response code and fills the other fields
 * with defaults when their keys are missing. Both directions read the same key constants, so
 * renaming one changes the format for sending and receiving at once.
 */
package ralmelin.mobile.messaging;

import org.json.me.JSONObject;

/**
 * The switch's answer to an operation. Response code 0 approves; the description then carries the
 * operation's data (PrintingInfo JSON for a purchase, AuthDetailList JSON for a report), and
 * otherwise the reason for the refusal. Issuer authentication data is "" when the issuer sent none.
 */
public class MobileResponse extends Message implements JSONAble {

    private final String RESPONSE_CODE = "rc";
    private final String DESCRIPTION = "ds";
    private final String AUTHORIZATION_NUMBER = "an";
    private final String ISSUER_AUTHENTICATION_DATA = "iad";

    private int responseCode;
    private String description;
    private String authorizationNumber;
    /**
     * Starts as "" rather than null, the same value fromJSON stores when the key is absent, so a
     * fresh object and one parsed without the key both read "".
     */
    private String issuerAuthenticationData = "";

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthorizationNumber() {
        return authorizationNumber;
    }

    public void setAuthorizationNumber(String authorizationNumber) {
        this.authorizationNumber = authorizationNumber;
    }

    public String getIssuerAuthenticationData() {
        return issuerAuthenticationData;
    }

    public void setIssuerAuthenticationData(String issuerAuthenticationData) {
        this.issuerAuthenticationData = issuerAuthenticationData;
    }

    public String toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(RESPONSE_CODE, getResponseCode());
            jsonObject.put(DESCRIPTION, getDescription());
            jsonObject.put(AUTHORIZATION_NUMBER, getAuthorizationNumber());
            jsonObject.put(ISSUER_AUTHENTICATION_DATA, getIssuerAuthenticationData());
        } catch (Exception e) {
            // Any failure while filling the object surfaces as an unchecked RuntimeException with
            // a fixed Spanish message.
            throw new RuntimeException("No fue posible construir la respuesta");
        }
        return jsonObject.toString();
    }

    /**
     * Absent keys leave a null description and authorization number and "" issuer data; text that
     * is not a response throws IllegalArgumentException.
     */
    public void fromJSON(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // getInt throws when rc is missing or not numeric, so such text is rejected as a whole
            // with IllegalArgumentException; the other three keys are optional.
            setResponseCode(jsonObject.getInt(RESPONSE_CODE));
            // The setters run in order, so a failure on a later key leaves the fields set before
            // it already replaced on this object.
            setDescription(jsonObject.has(DESCRIPTION) ? jsonObject.getString(DESCRIPTION) : null);
            setAuthorizationNumber(jsonObject.has(AUTHORIZATION_NUMBER) ? jsonObject.getString(AUTHORIZATION_NUMBER) : null);
            setIssuerAuthenticationData(jsonObject.has(ISSUER_AUTHENTICATION_DATA) ? jsonObject.getString(ISSUER_AUTHENTICATION_DATA) : "");
        } catch (Exception e) {
            throw new IllegalArgumentException("Formato de Mensaje Incorrecto");
        }
    }
}
