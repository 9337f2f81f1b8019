/*
 * Holds the data elements of one card transaction as strings and packs them into a
 * tag-length-value hex string for the reader. Callers fill fields through the setters and then
 * call builTlvForIdTech. That method calls buildMapTlv to collect tag-to-value pairs, then writes
 * each tag, its byte length in hex and its value. Most values go in exactly as stored. The
 * sequence counter and both amounts are zero-padded on the left through getDataBuild, and the
 * application label is hex-encoded on the way in. appLabel and applicationInterchangeProfile start
 * null and must be set before building, or a NullPointerException results.
 */
package com.sf.upos.reader.idtech.kernel;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Every field except errorCode is a String. Fields a caller never sets still go into the TLV
 * string at their initial values, so most tags come out with an empty value and length 00.
 */
public class IDTechTransaction {

	/**
	 * Pad direction values passed as strPad to getDataBuild; every call in this class passes LEFT.
	 */
	public static final String LEFT = "L";
	public static final String RIGTH = "R";
	/**
	 * This constant and the next three go into every TLV string unchanged. This one goes under
	 * 9F1C (6 digits, length 03), terminalSerial under 9F1E (16 digits, length 08), ZERO_ZERO
	 * under 9C (length 01) and terminalCapabilities under 9F33 (length 03).
	 */
	public static final String terminalIdentification = "000001";
	public static final String terminalSerial = "3837363534333231";
	public static final String ZERO_ZERO = "00";
	public static final String terminalCapabilities = "a02000";
	private String transactionStatusInformation = "";
	private String dedicatedFileName = "";
	private String applicationInterchangeProfile;
	/**
	 * amount and amountAdd start at "0", which completAmount turns into twelve zeros under 9F02
	 * and 9F03 when no amount is set.
	 */
	private String amount = "0";
	private String amountHexa = "0";
	private String amountAdd = "0";
	private String amountAddHexa = "0";
	private String appCurrCode = "";
	private String appCurrExp = "";
	private String appEffDate = "";
	/**
	 * Starts null. buildMapTlv passes it to convertStringToHexadecimal, which calls length() on
	 * it, so a NullPointerException is thrown there unless setAppLabel ran first.
	 */
	private String appLabel;
	private String appPreferedName = "";
	private String appPriorityInd = "";
	private String appRefCurr = "";
	private String appRefCurrExp = "";
	private String appUsgCtrl = "";
	private String appVersionNum = "";
	private String authNumber = "";
	private String authRespCode = "";
	private String brand = "";
	private String bIN = "";
	private String cardholderVM = "";
	private String certAuthPKeyIdx = "";
	/**
	 * Only chnHexa is placed in the map, under 5F20, with no conversion. Callers must supply that
	 * value already in hex, while chn is kept only for callers.
	 */
	private String chn = "";
	private String chnHexa = "";
	private String counter = "";
	private String crypto1 = "";
	private String crypto2 = "";
	private String cryptoInfData = "";
	private String cvmList = "";
	private String cvmResults = "";
	private String ddol = "";
	private String iad = "";
	private String expDate = "";
	private String iccPEPKC = "";
	private String iccPEPKE = "";
	private String iccPEPKR = "";
	private String iccPKC = "";
	private String iccPKE = "";
	private String iccPKR = "";
	private String issPubKeyCert = "";
	private String issPubKeyExp = "";
	private String issPubKeyRem = "";
	private String issuerActCDef = "";
	private String issuerActCDeny = "";
	private String issuerActCOnL = "";
	private String issuerAppData = "";
	private String issuerCodIdx = "";
	private String issuerCountryCd = "";
	private String issScriptRes71 = "";
	private String issScriptRes72 = "";
	private String languagePref = "";
	private String lowConsOffLimit = "";
	/**
	 * pan goes under tag 5A as stored; maskedPAN is never placed in the map.
	 */
	private String pan = "";
	private String maskedPAN = "";
	private String panSequenceNumber = "";
	private String pdol = "";
	private String respCode = "";
	private String serviceCode = "";
	private String signedStaticAppData = "";
	private String tdol = "";
	private String tdolProcessed = "";
	private String terminalActCDef = "";
	private String terminalActCDeny = "";
	private String terminalActCOnL = "";
	private String terminalAppNumber = "";
	private String terminalFloorLimit = "";
	private String terminalType = "";
	private String terminalCountryCode = "";
	private String trackII = "";
	private String trackIIDisData = "";
	private String transactionCurrencyCode = "";
	private String transactionCurrencyExponent = "";
	private String transactionDate = "";
	/**
	 * Starts at "0", so tag 9F41 is "000000" after six-digit left padding when no counter is set.
	 */
	private String transactionSequenceCounter = "0";
	private String transactionTime = "";
	private String terminalVerificationResult = "";
	private String unpredictableNumber = "";
	/**
	 * errorCode defaults to 0 and errorDescription to null; neither enters the TLV map.
	 */
	private int errorCode;
	private String errorDescription;


	public IDTechTransaction() {

	}

	/**
	 * Alias of dedicatedFileName, whose value is written under both tag 84 and tag 4F.
	 */
	public String getAID() {
		return this.getDedicatedFileName();
	}

	/**
	 * Package-private, unlike the other setters, so only code in this package can set the AID
	 * through this name. The public setDedicatedFileName writes the same field.
	 */
	void setAID(String AID) {
		this.setDedicatedFileName(AID);
	}

	public String getTransactionStatusInformation() {
		return transactionStatusInformation;
	}

	public void setTransactionStatusInformation(
			String transactionStatusInformation) {
		this.transactionStatusInformation = transactionStatusInformation;
	}

	public String getDedicatedFileName() {
		return dedicatedFileName;
	}

	public void setDedicatedFileName(String dedicatedFileName) {
		this.dedicatedFileName = dedicatedFileName;
	}

	public String getApplicationInterchangeProfile() {
		return applicationInterchangeProfile;
	}

	public void setApplicationInterchangeProfile(
			String applicationInterchangeProfile) {
		this.applicationInterchangeProfile = applicationInterchangeProfile;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getAmountHexa() {
		return amountHexa;
	}

	public void setAmountHexa(String amountHexa) {
		this.amountHexa = amountHexa;
	}

	public String getAmountAdd() {
		return amountAdd;
	}

	public void setAmountAdd(String amountAdd) {
		this.amountAdd = amountAdd;
	}

	public String getAmountAddHexa() {
		return amountAddHexa;
	}

	public void setAmountAddHexa(String amountAddHexa) {
		this.amountAddHexa = amountAddHexa;
	}

	public String getAppCurrCode() {
		return appCurrCode;
	}

	public void setAppCurrCode(String appCurrCode) {
		this.appCurrCode = appCurrCode;
	}

	public String getAppCurrExp() {
		return appCurrExp;
	}

	public void setAppCurrExp(String appCurrExp) {
		this.appCurrExp = appCurrExp;
	}

	public String getAppEffDate() {
		return appEffDate;
	}

	public void setAppEffDate(String appEffDate) {
		this.appEffDate = appEffDate;
	}

	public String getAppLabel() {
		return appLabel;
	}

	public void setAppLabel(String appLabel) {
		this.appLabel = appLabel;
	}

	public String getAppPreferedName() {
		return appPreferedName;
	}

	public void setAppPreferedName(String appPrefName) {
		this.appPreferedName = appPrefName;
	}

	public String getAppPriorityInd() {
		return appPriorityInd;
	}

	public void setAppPriorityInd(String appPriorityInd) {
		this.appPriorityInd = appPriorityInd;
	}

	public String getAppRefCurr() {
		return appRefCurr;
	}

	public void setAppRefCurr(String appRefCurr) {
		this.appRefCurr = appRefCurr;
	}

	public String getAppRefCurrExp() {
		return appRefCurrExp;
	}

	public void setAppRefCurrExp(String appRefCurrExp) {
		this.appRefCurrExp = appRefCurrExp;
	}

	public String getAppUsgCtrl() {
		return appUsgCtrl;
	}

	public void setAppUsgCtrl(String appUsgCtrl) {
		this.appUsgCtrl = appUsgCtrl;
	}

	public String getAppVersionNum() {
		return appVersionNum;
	}

	public void setAppVersionNum(String appVersionNum) {
		this.appVersionNum = appVersionNum;
	}

	public String getAuthNumber() {
		return authNumber;
	}

	public void setAuthNumber(String authNumber) {
		this.authNumber = authNumber;
	}

	public String getAuthRespCode() {
		return authRespCode;
	}

	public void setAuthRespCode(String authRespCode) {
		this.authRespCode = authRespCode;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getBIN() {
		return bIN;
	}

	public void setBIN(String bIN) {
		this.bIN = bIN;
	}

	public String getCardholderVM() {
		return cardholderVM;
	}

	public void setCardholderVM(String cardholderVM) {
		this.cardholderVM = cardholderVM;
	}

	public String getCertAuthPKeyIdx() {
		return certAuthPKeyIdx;
	}

	public void setCertAuthPKeyIdx(String certAuthPKeyIdx) {
		this.certAuthPKeyIdx = certAuthPKeyIdx;
	}

	public String getCHN() {
		return chn;
	}

	public void setCHN(String chn) {
		this.chn = chn;
	}

	public String getCHNHexa() {
		return chnHexa;
	}

	public void setCHNHexa(String chnHexa) {
		this.chnHexa = chnHexa;
	}

	public String getCounter() {
		return counter;
	}

	public void setCounter(String counter) {
		this.counter = counter;
	}

	public String getCrypto1() {
		return crypto1;
	}

	public void setCrypto1(String crypto1) {
		this.crypto1 = crypto1;
	}

	public String getCrypto2() {
		return crypto2;
	}

	public void setCrypto2(String crypto2) {
		this.crypto2 = crypto2;
	}

	public String getCryptoInfData() {
		return cryptoInfData;
	}

	public void setCryptoInfData(String cryptoInfData) {
		this.cryptoInfData = cryptoInfData;
	}

	public String getCVMList() {
		return cvmList;
	}

	public void setCVMList(String cvmList) {
		this.cvmList = cvmList;
	}

	public String getCVMResults() {
		return cvmResults;
	}

	public void setCVMResults(String cvmResults) {
		this.cvmResults = cvmResults;
	}

	public String getDdol() {
		return ddol;
	}

	public void setDdol(String ddol) {
		this.ddol = ddol;
	}

	public String getIad() {
		return iad;
	}

	public void setIad(String iad) {
		this.iad = iad;
	}

	public String getExpDate() {
		return expDate;
	}

	public void setExpDate(String expDate) {
		this.expDate = expDate;
	}

	public String getIccPEPKC() {
		return iccPEPKC;
	}

	public void setIccPEPKC(String iccPEPKC) {
		this.iccPEPKC = iccPEPKC;
	}

	public String getIccPEPKE() {
		return iccPEPKE;
	}

	public void setIccPEPKE(String iccPEPKE) {
		this.iccPEPKE = iccPEPKE;
	}

	public String getIccPEPKR() {
		return iccPEPKR;
	}

	public void setIccPEPKR(String iccPEPKR) {
		this.iccPEPKR = iccPEPKR;
	}

	public String getIccPKC() {
		return iccPKC;
	}

	public void setIccPKC(String iccPKC) {
		this.iccPKC = iccPKC;
	}

	public String getIccPKE() {
		return iccPKE;
	}

	public void setIccPKE(String iccPKE) {
		this.iccPKE = iccPKE;
	}

	public String getIccPKR() {
		return iccPKR;
	}

	public void setIccPKR(String iccPKR) {
		this.iccPKR = iccPKR;
	}

	public String getIssPubKeyCert() {
		return issPubKeyCert;
	}

	public void setIssPubKeyCert(String issPubKeyCert) {
		this.issPubKeyCert = issPubKeyCert;
	}

	public String getIssPubKeyExp() {
		return issPubKeyExp;
	}

	public void setIssPubKeyExp(String issPubKeyExp) {
		this.issPubKeyExp = issPubKeyExp;
	}

	public String getIssPubKeyRem() {
		return issPubKeyRem;
	}

	public void setIssPubKeyRem(String issPubKeyRem) {
		this.issPubKeyRem = issPubKeyRem;
	}

	public String getIssuerActCDef() {
		return issuerActCDef;
	}

	public void setIssuerActCDef(String issuerActCDef) {
		this.issuerActCDef = issuerActCDef;
	}

	public String getIssuerActCDeny() {
		return issuerActCDeny;
	}

	public void setIssuerActCDeny(String issuerActCDeny) {
		this.issuerActCDeny = issuerActCDeny;
	}

	public String getIssuerActCOnL() {
		return issuerActCOnL;
	}

	public void setIssuerActCOnL(String issuerActCOnL) {
		this.issuerActCOnL = issuerActCOnL;
	}

	public String getIssuerAppData() {
		return issuerAppData;
	}

	public void setIssuerAppData(String issuerAppData) {
		this.issuerAppData = issuerAppData;
	}

	public String getIssuerCodIdx() {
		return issuerCodIdx;
	}

	public void setIssuerCodIdx(String issuerCodIdx) {
		this.issuerCodIdx = issuerCodIdx;
	}

	public String getIssuerCountryCd() {
		return issuerCountryCd;
	}

	public void setIssuerCountryCd(String issuerCountryCd) {
		this.issuerCountryCd = issuerCountryCd;
	}

	public String getIssScriptRes71() {
		return issScriptRes71;
	}

	public void setIssScriptRes71(String issScriptRes71) {
		this.issScriptRes71 = issScriptRes71;
	}

	public String getIssScriptRes72() {
		return issScriptRes72;
	}

	public void setIssScriptRes72(String issScriptRes72) {
		this.issScriptRes72 = issScriptRes72;
	}

	public String getLanguagePref() {
		return languagePref;
	}

	public void setLanguagePref(String languagePref) {
		this.languagePref = languagePref;
	}

	public String getLowConsOffLimit() {
		return lowConsOffLimit;
	}

	public void setLowConsOffLimit(String lowConsOffLimit) {
		this.lowConsOffLimit = lowConsOffLimit;
	}

	public String getPan() {
		return pan;
	}

	/**
	 * Written under tag 5A unchanged, so the value must already be hex digits.
	 */
	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getMaskedPAN() {
		return maskedPAN;
	}

	public void setMaskedPAN(String maskedPAN) {
		this.maskedPAN = maskedPAN;
	}

	public String getPanSequenceNumber() {
		return panSequenceNumber;
	}

	public void setPanSequenceNumber(String panSequenceNumber) {
		this.panSequenceNumber = panSequenceNumber;
	}

	public String getPdol() {
		return pdol;
	}

	public void setPdol(String pdol) {
		this.pdol = pdol;
	}

	public String getRespCode() {
		return respCode;
	}

	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getSignedStaticAppData() {
		return signedStaticAppData;
	}

	public void setSignedStaticAppData(String signedStaticAppData) {
		this.signedStaticAppData = signedStaticAppData;
	}

	public String getTdol() {
		return tdol;
	}

	public void setTdol(String tdol) {
		this.tdol = tdol;
	}

	public String getTdolProcessed() {
		return tdolProcessed;
	}

	public void setTdolProcessed(String tdolProcessed) {
		this.tdolProcessed = tdolProcessed;
	}

	public String getTerminalActCDef() {
		return terminalActCDef;
	}

	public void setTerminalActCDef(String terminalActCDef) {
		this.terminalActCDef = terminalActCDef;
	}

	public String getTerminalActCDeny() {
		return terminalActCDeny;
	}

	public void setTerminalActCDeny(String terminalActCDeny) {
		this.terminalActCDeny = terminalActCDeny;
	}

	public String getTerminalActCOnL() {
		return terminalActCOnL;
	}

	public void setTerminalActCOnL(String terminalActCOnL) {
		this.terminalActCOnL = terminalActCOnL;
	}

	public String getTerminalAppNumber() {
		return terminalAppNumber;
	}

	public void setTerminalAppNumber(String terminalAppNumber) {
		this.terminalAppNumber = terminalAppNumber;
	}

	public String getTerminalFloorLimit() {
		return terminalFloorLimit;
	}

	public void setTerminalFloorLimit(String terminalFloorLimit) {
		this.terminalFloorLimit = terminalFloorLimit;
	}

	public String getTerminalType() {
		return terminalType;
	}

	public void setTerminalType(String terminalType) {
		this.terminalType = terminalType;
	}

	public String getTerminalCountryCode() {
		return terminalCountryCode;
	}

	public void setTerminalCountryCode(String terminalCountryCode) {
		this.terminalCountryCode = terminalCountryCode;
	}

	public String getTrackII() {
		return trackII;
	}

	/**
	 * Written under tag 57 unchanged, so the value must already be hex digits.
	 */
	public void setTrackII(String trackII) {
		this.trackII = trackII;
	}

	public String getTrackIIDisData() {
		return trackIIDisData;
	}

	public void setTrackIIDisData(String trackIIDisData) {
		this.trackIIDisData = trackIIDisData;
	}

	public String getTransactionCurrencyCode() {
		return transactionCurrencyCode;
	}

	/**
	 * Written under tag 5F2A as stored, with no padding, so the caller supplies the full-width
	 * value.
	 */
	public void setTransactionCurrencyCode(String transactionCurrencyCode) {
		this.transactionCurrencyCode = transactionCurrencyCode;
	}

	public String getTransactionCurrencyExponent() {
		return transactionCurrencyExponent;
	}

	public void setTransactionCurrencyExponent(
			String transactionCurrencyExponent) {
		this.transactionCurrencyExponent = transactionCurrencyExponent;
	}

	public String getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(String transactionDate) {
		this.transactionDate = transactionDate;
	}

	public String getTransactionSequenceCounter() {
		return transactionSequenceCounter;
	}

	/**
	 * Padded on the left to six digits under 9F41. Example: "12" becomes "000012", length 03. A
	 * value longer than six is written whole, so "1234567" gives 7/2 = 3 and length 03.
	 */
	public void setTransactionSequenceCounter(
			String transactionSequenceCounter) {
		this.transactionSequenceCounter = transactionSequenceCounter;
	}

	public String getTransactionTime() {
		return transactionTime;
	}

	public void setTransactionTime(String transactionTime) {
		this.transactionTime = transactionTime;
	}

	public String getTerminalVerificationResult() {
		return terminalVerificationResult;
	}

	public void setTerminalVerificationResult(
			String terminalVerificationResult) {
		this.terminalVerificationResult = terminalVerificationResult;
	}

	public String getUnpredictableNumber() {
		return unpredictableNumber;
	}

	public void setUnpredictableNumber(String unpredictableNumber) {
		this.unpredictableNumber = unpredictableNumber;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	/**
	 * Returns a new StringBuilder holding tag, length and value for each entry of a freshly built
	 * map. The map is a HashMap, so tags come out in its iteration order, not the order
	 * buildMapTlv put them in; callers must not depend on tag order. Example: tag 9C with "00"
	 * adds "9C0100".
	 */
	public StringBuilder builTlvForIdTech() {
		StringBuilder stringBuilder = new StringBuilder();

		// Entries with an empty value are not skipped. "" gives 0/2 = 0, so the tag is written
		// followed by 00.
		for (Iterator<Map.Entry<String, String>> it = buildMapTlv().entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> objTag = it.next();
			stringBuilder.append(objTag.getKey());
			// The byte length is the count of hex digits divided by two, so each value must hold
			// an even number of hex digits. Example: "a02000" has 6 digits, 6/2 = 3,
			// convertIntToHex gives "3", padded to "03". Values over 255 bytes give three length
			// digits.
			// A null value throws NullPointerException here, so applicationInterchangeProfile,
			// which starts null, must be set before building.
			stringBuilder.append(this.convertLengtHexa(convertIntToHex(objTag.getValue().length() / 2)));
			stringBuilder.append(objTag.getValue());
		}
		return stringBuilder;
	}

	/**
	 * Each call builds a new map with 28 distinct tags, so no put overwrites another. Only 9F41,
	 * 9F02, 9F03 and 50 are transformed; the others hold constants or field values as stored.
	 */
	public HashMap<String, String> buildMapTlv() {
		HashMap<String, String> taghasMap = new HashMap<String, String>();

		taghasMap.put("9F1C", terminalIdentification);
		taghasMap.put("9F41", getDataBuild(getTransactionSequenceCounter(), 6, "0", LEFT));
		taghasMap.put("9C", ZERO_ZERO);
		taghasMap.put("9F35", getTerminalType());
		taghasMap.put("9F1E", terminalSerial);
		taghasMap.put("9F1A", getTerminalCountryCode());
		taghasMap.put("9F33", terminalCapabilities);
		taghasMap.put("5F2A", getTransactionCurrencyCode());
		taghasMap.put("9F09", getAppVersionNum());
		taghasMap.put("5F24", getExpDate());
		taghasMap.put("9F37", getUnpredictableNumber());
		taghasMap.put("95", getTerminalVerificationResult());
		taghasMap.put("9F34", getCVMResults());
		taghasMap.put("84", getDedicatedFileName());
		taghasMap.put("57", getTrackII());
		taghasMap.put("5A", getPan());
		taghasMap.put("5F34", getPanSequenceNumber());
		taghasMap.put("82", getApplicationInterchangeProfile());
		taghasMap.put("9F26", getCrypto1());
		taghasMap.put("9F27", getCryptoInfData());
		taghasMap.put("9F36", getCounter());
		taghasMap.put("9F10", getIssuerAppData());
		// Example: a label "AB" becomes "4142", two hex digits per byte in the platform default
		// charset, so its length byte is 02.
		taghasMap.put("50", convertStringToHexadecimal(getAppLabel()));
		taghasMap.put("5F20", getCHNHexa());

		// Example: "10.50" loses the dot to become "1050", then is padded to "000000001050".
		// Digits after the dot are kept as given, so "10.5" gives "000000000105" and the caller
		// fixes the scale.
		taghasMap.put("9F02", completAmount(getAmount()));
		taghasMap.put("9F03", completAmount(getAmountAdd()));
		taghasMap.put("9A", getTransactionDate());

		// Repeats the value written under 84; both come from dedicatedFileName.
		taghasMap.put("4F", getDedicatedFileName());

		return taghasMap;
	}

	/**
	 * Pads only a one-character input with a leading zero, so "3" gives "03". Inputs such as "1a",
	 * "100" and "" come back unchanged.
	 */
	public String convertLengtHexa(String itemTag) {
		String lengthValue = itemTag;

		if (itemTag.length() == 1) {
			lengthValue = "0" + itemTag;
		}

		return lengthValue;
	}

	/**
	 * Reads the string's bytes in the platform default charset as one unsigned big-endian number
	 * and formats it in lowercase hex. The zero-pad width is the character count. Example: "AB" is
	 * bytes 0x41 0x42, giving "4142"; the width of 2 is already met, so no zeros are added.
	 */
	public String convertStringToHexadecimal(String strAppLabel) {
		int lengthAppLabel = strAppLabel.length();
		return String.format("%0" + lengthAppLabel + "x",
				new BigInteger(1, strAppLabel.getBytes()));
	}

	/**
	 * Lowercase hex without padding: 3 gives "3", 26 gives "1a", 300 gives "12c".
	 */
	public String convertIntToHex(int length) {
		return Integer.toHexString(length);
	}

	/**
	 * Removes every dot, then left-pads with zeros to twelve characters through getDataBuild. Only
	 * dots are removed, and a null amount throws at replace.
	 */
	public String completAmount(String amount) {
		return getDataBuild(amount.replace(".", ""), 12, "0", LEFT);
	}

	/**
	 * Pads dataEncript with autoComplete on the left or right (strPad) until it is maxLength long.
	 */
	public String getDataBuild(String dataEncript, int maxLength, String autoComplete,
			String strPad) {

		// The loop only appends or prepends, so an input already maxLength long or longer comes
		// back unchanged. Any strPad other than RIGTH pads on the left.
		while (dataEncript.length() < maxLength) {
			// Example: "7" with maxLength 6, "0" and LEFT is prepended five times to give
			// "000007". Each pass adds all of autoComplete, so it must be non-empty or the loop
			// never ends once padding is needed. A longer autoComplete can also overshoot
			// maxLength.
			if (strPad.equals(RIGTH)) {
				dataEncript += autoComplete;
			} else {
				dataEncript = autoComplete + dataEncript;
			}
		}

		return dataEncript;
	}

}
