package com.a.b.list;

/**
 * Abstract class providing grouping utilities to GroupedCursorAdapter
 */
public abstract class Grouper {

	/**
	 * Gets the timestamp for a label
	 * @param label group label
	 * @return long, timestamp for midnight following latest message
	 * date-time represented by label.
	 */
	public abstract long getTimeForLabel(String label);
	
	/**
	 * Returns a label corresponding to an input value
	 * @param value value to group
	 * @return String label for input value
	 */
	public abstract String getLabelFor(Object value);

}
