/*
 * Holds one airtime operator read from the catalog XML, together with the recharges it accepts,
 * keyed and sorted by their numeric value.
 */
package com.beltara.catalog.products.tae;

import java.util.TreeMap;

public class Operator {
	private final String serviceID;
	private final String name;
	private final String airTimeEnterpriseID;
	private final TreeMap<Integer, Recharge> validRecharges;
	
	public Operator(final String serviceID, final String name,
			final String airTimeEnterpriseID) {
		super();
		this.serviceID = serviceID;
		this.name = name;
		this.airTimeEnterpriseID = airTimeEnterpriseID;
		this.validRecharges = new TreeMap<Integer, Recharge>(); 
	}

	public String getServiceID() {
		return serviceID;
	}

	public String getName() {
		return name;
	}

	public String getAirTimeEnterpriseID() {
		return airTimeEnterpriseID;
	}
	
	public TreeMap<Integer, Recharge> getValidRecharges() {
		return validRecharges;
	}
	
	/**
	 * The recharge value is parsed as an int, so a non-numeric value throws NumberFormatException,
	 * and a second recharge with the same value replaces the first. Values "100", "20" and "50"
	 * iterate as 20, 50, 100.
	 */
	public void addRecharge(final Recharge recharge) {
		validRecharges.put(Integer.valueOf(recharge.getValue()), recharge);
	}
}
