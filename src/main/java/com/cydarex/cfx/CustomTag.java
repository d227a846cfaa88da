package com.cydarex.cfx;

/**
 * Custom tag interface.
 * Classes which implement this interface are custom tags
 * which can be called via cfx tags.
 */
public interface CustomTag {

	/**
	 * Method processRequest.
	 * Executes the custom tag.  This
	 * is where all the custom processing occurs.
	 * @param request the Request object.  This object
	 * contains all the attributes (if any) passed to the
	 * cfx tag.
	 * @param response the Response object.  This object is
	 * used by the custom tag to return values or output.
	 */
	public void processRequest(Request request, Response response)
		throws Exception;
}
