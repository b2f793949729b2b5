/*
 * Checked exception carrying only a message, with no cause or code.
 */
package com.elvitix.htp.display;

public class ServerException extends Exception {

	public ServerException(String msg) {
		super(msg);
	}
	
}
