/*
 * ResponseException whose message is the reply text "UNABLE TO CONNECT".
 */
package com.garmezo.obd.exceptions;

public class UnableToConnectException extends ResponseException {
	public UnableToConnectException() {
		super("UNABLE TO CONNECT");
	}
}
