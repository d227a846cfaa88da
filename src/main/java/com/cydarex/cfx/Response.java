package com.cydarex.cfx;

/**
 * Response interface.
 * Used by a custom tag to return values or output
 * to the page that called it. Its implementation comes
 * from the engine that hosts the tag.
 */
public interface Response {

	/**
	 * Method write.
	 * Writes output to the calling page.
	 * @param output the text to write.
	 */
	public void write(String output);

	/**
	 * Method setVariable.
	 * Sets a variable in the calling page.
	 * @param name the name of the variable.
	 * @param value the value of the variable.
	 */
	public void setVariable(String name, String value);
}
