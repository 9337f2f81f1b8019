/*
 * Immutable holder for one recharge's name, value and processing code. Operator parses value as an
 * int to key it, so value must be numeric there.
 */
package com.beltara.catalog.products.tae;

public class Recharge {
	private final String name;
	private final String value;
	private final String processingCode;
	
	public Recharge(final String name, final String value,
			final String processingCode) {
		super();
		this.name = name;
		this.value = value;
		this.processingCode = processingCode;
	}
	
	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}
	
	public String getProcessingCode() {
		return processingCode;
	}
}
