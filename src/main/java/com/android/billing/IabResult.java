/*
 * Pairs a billing response code with a readable message built from BillingHelper's description of
 * that code.
 */
package com.android.billing;

public class IabResult {
	int code;
	String message;
	
	public IabResult(int code, String message) {
		this.code = code;
		// Null or blank text falls back to the description alone; otherwise the description is
		// appended in parentheses after the caller's text.
		if (message == null || message.trim().length() == 0)
			this.message =  BillingHelper.getResponseDesc(code);
		else
			this.message = message +" (response: "+BillingHelper.getResponseDesc(code)+")";
	}	
	
	public String getMessage() {
		return message;
	}
	
	public boolean isSuccess() {
		// Only code 0 is success.
		return code == 0;
	}
	
	@Override
	public String toString() {
		return "IabResult: "+getMessage();
	}
}
