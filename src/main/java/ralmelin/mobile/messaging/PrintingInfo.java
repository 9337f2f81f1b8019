/*
 * Converts a purchase receipt between five string fields and a flat JSON object that uses short
 * keys. The text normally arrives as the description of an approved MobileResponse, so a caller
 * parses the response first and then hands getDescription() to fromJSON here; toJSON produces the
 * same shape. Nothing is validated: any field may be null, and fromJSON requires none of the keys.
 */
package ralmelin.mobile.messaging;

import org.json.me.JSONObject;

/**
 * The receipt fields of an approved purchase, sent by the switch as JSON in the response's
 * description.
 */
public class PrintingInfo extends Message implements JSONAble {

    /**
     * fromJSON and toJSON share these keys, so renaming one changes both the produced and the
     * accepted format.
     */
    private final String ISSUER_NAME = "isn";
    private final String TRACING_NUMBER = "trn";
    private final String PRODUCT_NAME = "prn";
    private final String PRODUCT_TYPE = "prt";
    private final String BAT_NUMBER_INTERNAL = "bat";

    private String issuerName;
    private String tracingNumber;
    private String productName;
    private String productType;
    private String batNumberInternal;

    public String getIssuerName() {
        return issuerName;
    }

    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    public String getTracingNumber() {
        return tracingNumber;
    }

    public void setTracingNumber(String tracingNumber) {
        this.tracingNumber = tracingNumber;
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

    public String getBatNumberInternal() {
        return batNumberInternal;
    }

    public void setBatNumberInternal(String batNumberInternal) {
        this.batNumberInternal = batNumberInternal;
    }

    public String toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ISSUER_NAME, getIssuerName());
            jsonObject.put(TRACING_NUMBER, getTracingNumber());
            jsonObject.put(PRODUCT_NAME, getProductName());
            jsonObject.put(PRODUCT_TYPE, getProductType());
            jsonObject.put(BAT_NUMBER_INTERNAL, getBatNumberInternal());
        } catch (Exception e) {
            // Failures while filling the object surface as an unchecked RuntimeException carrying
            // a fixed Spanish message.
            throw new RuntimeException("No fue posible construir la informacion de impresion");
        }
        return jsonObject.toString();
    }

    /**
     * Absent keys are left null; text that is not JSON throws IllegalArgumentException.
     */
    public void fromJSON(String jsonString) {
        try {
            // Unlike MobileResponse, no key is required: "{}" parses into an object whose five
            // fields are all null, and only text that is not a JSON object is rejected.
            JSONObject jsonObject = new JSONObject(jsonString);
            // Every field is assigned on each call, so reusing an instance clears any value the
            // new text lacks instead of keeping the old one; a failure part way through leaves the
            // earlier fields already replaced.
            setIssuerName(jsonObject.has(ISSUER_NAME) ? jsonObject.getString(ISSUER_NAME) : null);
            setTracingNumber(jsonObject.has(TRACING_NUMBER) ? jsonObject.getString(TRACING_NUMBER) : null);
            setProductName(jsonObject.has(PRODUCT_NAME) ? jsonObject.getString(PRODUCT_NAME) : null);
            setProductType(jsonObject.has(PRODUCT_TYPE) ? jsonObject.getString(PRODUCT_TYPE) : null);
            setBatNumberInternal(jsonObject.has(BAT_NUMBER_INTERNAL) ? jsonObject.getString(BAT_NUMBER_INTERNAL) : null);
        } catch (Exception e) {
            throw new IllegalArgumentException("Formato de Mensaje Incorrecto");
        }
    }
}
