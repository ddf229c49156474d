/*
 * Holds a name and value fixed at construction plus a mutable alias, which starts null; getAlias
 * returns whatever setAlias last stored.
 */
package com.a.a.model;

/**
 * Property that can carry an alias
 * 
 */
public class ScopedProperty implements Property2 {

	private String alias;
	private String name;
	private String value;
	
	public ScopedProperty(String name, String value) {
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
		this.alias = alias;
	}
	
	public String getAlias() throws UnsupportedOperationException {
		return alias;
	}
}
