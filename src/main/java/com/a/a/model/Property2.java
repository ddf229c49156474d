package com.a.a.model;

/**
 * Both implementations treat setName as setting the alias, and getName keeps the constructor
 * value.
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
	 * @param name alias for the property
	 */
	public void setName(String name);
	/**
	 * @return alias of property, if any
	 */
	public String getAlias() throws UnsupportedOperationException; 
}
