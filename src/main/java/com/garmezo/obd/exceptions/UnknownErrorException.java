/*
 * ResponseException whose message is the reply text "ERROR".
 */
package com.garmezo.obd.exceptions;

public class UnknownErrorException extends ResponseException {
	public UnknownErrorException() {
		super("ERROR");
	}
}
