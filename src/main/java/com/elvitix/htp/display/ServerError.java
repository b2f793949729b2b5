package com.elvitix.htp.display;

/**
 * An error code and message reported by the server.
 */
public class ServerError {

	int code;
	String message;

	public ServerError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
