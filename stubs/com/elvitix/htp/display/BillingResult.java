/*
 * Part of the in-app billing stand-in (see BillingHelper): the outcome of one billing call.
 */
package com.elvitix.htp.display;

public class BillingResult {

	public static final int OK = 0;
	public static final int ERROR = 6;

	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "BillingResult: " + message + " (response " + response + ")";
	}
}
