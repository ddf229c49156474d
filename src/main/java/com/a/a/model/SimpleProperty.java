/*
 * Holds a name and value fixed at construction; setAlias discards its argument, so getAlias always
 * returns null and never throws.
 */
package com.a.a.model;

/**
 * Simple property
 * 
 */
public class SimpleProperty implements Property2 {

	private String name;
	private String value;
	
	public SimpleProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
	
	public void setAlias(String alias){
		
	}
	
	public String getAlias() throws UnsupportedOperationException {
		return null;
	}
}
