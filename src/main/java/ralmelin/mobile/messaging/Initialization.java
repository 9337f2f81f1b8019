/*
 * Initialization request message carrying an amount, tokens, user, reference code, currency code,
 * and installment plan fields, written to and read from JSON under short keys. fromJSON needs a
 * user, and rejects a negative amount when one is present. It gathers these problems into one
 * RuntimeException and clears the main fields before rethrowing. The setters check that planID is
 * 0 or 1, qtyPay and graceNumbers are at least 1, and the currency code passes isInteger. The POS
 * entry mode is fixed at 9 and the tracing number at "1".
 */
package ralmelin.mobile.messaging;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class Initialization extends ApprovableMessage implements JSONAble {

  private final String TOKENS                  = "tk";
  private final String AMOUNT                  = "am";
  private final String RETRIEVAL_REFERENCE_CODE= "rrc";
  private final String USER                    = "us";
  private final String CURRENCY_CODE           = "cc";
  private final String PLAN_ID         = "pid";
  private final String QTY_PAY         = "qpy";
  private final String GRACE_NUMBERS   = "gnu";


  
  /**
   * Starts at 0.0 and is set back to 0.0 when fromJSON fails, so getAmount does not return null
   * unless setAmount(null) is called.
   */
  private Double amount = 0.0;
  private String tokens;
  private String user;
  private String retrievalReferenceCode;
  private String currencyCode = "0484"; /** Code for Mexican Peso */
  private int planID;
  /**
   * The default of 1 matches the lowest value setQtyPay accepts; graceNumbers defaults to 0, which
   * setGraceNumbers itself would reject.
   */
  private int qtyPay = 1;
  private int graceNumbers;


  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getRetrievalReferenceCode() {
    return retrievalReferenceCode;
  }

  public void setRetrievalReferenceCode(String retrievalReferenceNumber) {
    this.retrievalReferenceCode = retrievalReferenceNumber;
  }

  public String getTokens() {
    return tokens;
  }

  public void setTokens(String tokens) {
    this.tokens = tokens;
  }

  public Double getAmount() {
    return amount;
  }

  public void setAmount(Double amount) {
    this.amount = amount;
  }

  /**
   * Any exception is turned into a RuntimeException with a fixed message, so the caller never
   * receives partial JSON.
   */
  public String toJSON(){
    JSONObject jsonObject = new JSONObject();

    try{
      jsonObject.put(TOKENS                  , getTokens());
      // The amount is written as a JSON number, while fromJSON reads it with getString and
      // Double.parseDouble.
      jsonObject.put(AMOUNT                  , getAmount());
      jsonObject.put(RETRIEVAL_REFERENCE_CODE, getRetrievalReferenceCode());
      jsonObject.put(USER                    , getUser());
      jsonObject.put(CURRENCY_CODE           , getCurrencyCode());
      jsonObject.put(PLAN_ID         , getPlanID());
      jsonObject.put(QTY_PAY         , getQtyPay());
      jsonObject.put(GRACE_NUMBERS   , getGraceNumbers());

    }catch(Exception e){
      System.out.println("Initialization.toJson(Error) : " + e.getMessage());
      throw new RuntimeException("Message couldn't be builded");
    }

    return jsonObject.toString();
  }

  /**
   * Only "pid", "tk", "am" and "us" are read; the reference code, currency code, quantity and
   * grace values are never taken from the input.
   */
  public void fromJSON(String jsonString){
    try{
      JSONObject jsonObject = new JSONObject(jsonString);
      String errorRuntimeMessage = "";

      // This check runs first, so "pid":2 makes setPlanID throw IllegalArgumentException before
      // anything else is read. Because that is a RuntimeException, it is caught below, the fields
      // are cleared, and it is rethrown with the planID message.
      if(jsonObject.has(PLAN_ID)){
        setPlanID(jsonObject.getInt(PLAN_ID));
      }

      if(jsonObject.has(TOKENS)){
        setTokens(jsonObject.getString(TOKENS));
      }else{
        // A missing "tk" clears any earlier tokens instead of keeping them.
        setTokens(null);
      }

      if(jsonObject.has(AMOUNT)){
        // A value that does not parse makes parseDouble throw NumberFormatException, a
        // RuntimeException, which goes through the same clearing path.
        Double tempAmount = Double.parseDouble(jsonObject.getString(AMOUNT));
        // Accepts zero and above; a negative amount such as -0.5 adds "amount(Negative=true) ".
        if(tempAmount >= 0){
          setAmount(tempAmount);
        }else{
          errorRuntimeMessage += "amount(Negative=" + (tempAmount < 0) +") ";
        }
      }

      if(jsonObject.has(USER)){
        setUser(jsonObject.getString(USER));
      }else{
        errorRuntimeMessage += "user ";
      }

      // With no "us" and "am":-5 the message becomes "amount(Negative=true) user is(are) required
      // field(s).", and it then passes through the RuntimeException handler.
      if(errorRuntimeMessage.length() > 0){
        errorRuntimeMessage += "is(are) required field(s).";
        throw new RuntimeException(errorRuntimeMessage);
      }
    }catch(JSONException jse){
      System.out.println("PurchaseMessage.fromJson (error) : " + jse.getMessage());
      // Malformed text and wrong-type values end here with a fixed Spanish message, and the fields
      // are not reset.
      throw new IllegalArgumentException("Formato de Mensaje Incorrecto");
    }catch(RuntimeException rte){
      // Resets tokens, amount, reference code and user, but keeps any planID already set from the
      // input.
      tokens = null;
      amount = 0.0;
      retrievalReferenceCode = null;
      user = null;
      // Rethrowing a new exception keeps only the message, so an IllegalArgumentException from
      // setPlanID reaches the caller as a plain RuntimeException.
      throw new RuntimeException(rte.getMessage());
    }
  }

  /**
   * Joins the values with dashes and leaves a trailing dash, with the currency code last.
   */
  public String toString(){
    return new StringBuilder()
             .append(getAmount()).append("-")
             .append(getTokens()).append("-")
             .append(getRetrievalReferenceCode()).append("-")
             .append(getUser()).append("-")
             .append(getPlanID()).append("-")
             .append(getQtyPay()).append("-")
             .append(getGraceNumbers()).append("-")
             .append(getCurrencyCode()).append("-")
             .toString();
  }

  public String getCurrencyCode() {
    return currencyCode;
  }

  public void setCurrencyCode(String currencyCode) {
    // If isInteger rejects the code, the exception is thrown before the assignment, so the field
    // keeps its old value.
    if(!isInteger (currencyCode)){
      throw new RuntimeException("CurrencyCode (cc) debe ser numérico. Valor Recibido : " + currencyCode);
    }

    this.currencyCode = currencyCode;
  }

  public int getPOSEntryMode() {
    // Overrides the base value of 2, so every Initialization reports entry mode 9.
    return  9;
  }


  /**
   * Fixed at "1" and never read from or written to JSON.
   */
  public String getTracingNumber(){ return "1"; }
  public int getPlanID(){ return planID; }
  public void setPlanID(int planID){
    // Only 0 and 1 are accepted; for example, 3 throws and leaves planID unchanged.
    switch(planID){
      case 0: case 1:
        this.planID = planID;
        break;
      default:
        throw new IllegalArgumentException("planID no válido. Valor recibido : " + planID);
    }
  }
  public int getQtyPay(){
    return qtyPay;
  }
  public void   setQtyPay(int qtyPay){
    // Zero and negative counts are rejected, so qtyPay stays at 1 or more.
    if(qtyPay < 1){
      throw new IllegalArgumentException("QtyPay, Valor No Válido. Debe ser mayor a cero. Valor recibido : " + qtyPay);
    }
    this.qtyPay = qtyPay;
  }
  public int getGraceNumbers(){
    return graceNumbers;
  }
  public void setGraceNumbers(int graceNumbers){
    // Rejects 0 as well, so once this setter has been called, the value is at least 1.
    if(graceNumbers < 1){
      throw new IllegalArgumentException("GraceNumbers, Valor No Válido. Debe ser mayor a cero. Valor recibido : " + graceNumbers);
    }

    this.graceNumbers = graceNumbers;
  }
}
