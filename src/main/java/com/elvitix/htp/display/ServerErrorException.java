/*
 * Checked exception carrying a ServerError. Every constructor funnels into the last one, which
 * uses the error's message as the exception message and keeps the error for getError.
 */
package com.elvitix.htp.display;

public class ServerErrorException extends Exception {
	
	ServerError error;
	
	public ServerErrorException(int code,String message){
		this(new ServerError(code, message));
	}
	
	public ServerErrorException(int code, String message, Exception cause){
		this(new ServerError(code, message), cause);
	}

	public ServerErrorException(ServerError error){
		this(error,null);		
	}
	
	public ServerErrorException(ServerError error, Exception cause){
		super(error.getMessage(),cause);
		this.error = error;
	}

	public ServerError getError() {
		return error;
	}
	
}
