/*
 * Exception carrying an integer code with its message; the no-argument constructor leaves the code
 * at 0.
 */
package ru.calbeto.connection;

public final class ProtocolException extends Exception {

	private int code;
	
	public ProtocolException() {
		super();
	}

	public ProtocolException(String message, int code) {
		super(message);
		this.code = code;
	}
	
	public final int getCode() {
		return code;
	}
}
