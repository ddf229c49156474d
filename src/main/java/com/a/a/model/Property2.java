package com.a.a.model;

/**
 * setAlias sets only the alias; getName keeps the constructor value.
 */
public interface Property2 {
	/**
	 * @return name of property
	 */
	public String getName();
	
	/**
	 * @return value of property
	 */
	public String getValue();
	/**
	 * Sets the alias of the property; properties without an alias ignore it.
	 * 
	 * @param alias alias for the property
	 */
	public void setAlias(String alias);
	/**
	 * @return alias of property, if any
	 */
	public String getAlias() throws UnsupportedOperationException; 
}
