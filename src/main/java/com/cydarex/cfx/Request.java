package com.cydarex.cfx;

/**
 * Request interface.
 * Gives a custom tag the attributes passed to the
 * cfx tag. Its implementation comes from the engine
 * that hosts the tag.
 */
public interface Request {

	/**
	 * Method getAttribute.
	 * Returns the value of an attribute of the cfx tag.
	 * @param name the name of the attribute.
	 * @return the attribute's value, or null if it was
	 * not passed to the cfx tag.
	 */
	public String getAttribute(String name);
}
