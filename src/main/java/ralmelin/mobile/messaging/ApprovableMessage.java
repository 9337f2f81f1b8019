/*
 * Base class for messages carrying transaction data. Every accessor returns a neutral default
 * (0.0, "0.0", "", 0, or 2 for the POS entry mode) and every setter does nothing. Subclasses
 * therefore override only the fields they carry, and must supply just getTracingNumber and
 * getUser.
 */
package ralmelin.mobile.messaging;

public abstract class ApprovableMessage extends Message {

  public Double getAmount(){
    return 0.0;
  }

  public Double getFeeAmount(){ return 0.0; }

  public String getLatitud(){ return "0.0"; }

  public String getLongitud(){ return "0.0"; }

  public String getARQC(){ return "";}

  public String getAID(){ return "";}

  public String getCardNumber(){ return "";}

  /**
   * This does nothing, so a card number set on a subclass that does not override it is silently
   * dropped.
   */
  public void setCardNumber(String cardNumber) {};

  public String getTrackII(){ return "";}

  /**
   * This does nothing, like setCardNumber; subclasses must override it to keep the value.
   */
  public void setTrackII(String trackII) {};

  /**
   * Returns 2 unless overridden; Initialization returns 9 instead.
   */
  public int getPOSEntryMode() { return 2;}

  public String getRetrievalReferenceCode() { return "";}

  public String getTokens() {return "";}

  public String getCurrencyCode(){ return "";}

  public String getCardHolderName(){ return "";}

  public String getExpirationDate(){  return ""; }

  public int getIsCapX(){ return 0; }

  public String getReferenceInfo(){   return "";  }

  public String getOriginalAuthorizationCode(){ return ""; }

  public String getAuthorizationNumber(){ return "";  }

  public abstract String getTracingNumber();

  public abstract String getUser();

  public String getZzz(){ return"";}

  public String getMesa(){ return "";}

  public String getMesero(){ return "";}

  public String getTurno(){ return "";}

  public String getRoomNumber(){ return ""; }

  public int getPlanID(){ return 0; }

  public int getQtyPay(){ return 0; }

  public int getGraceNumbers(){ return 0; }
  
}
