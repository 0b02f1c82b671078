/*
 * ResponseException whose message is the reply text "NO DATA".
 */
package com.garmezo.obd.exceptions;

public class NoDataException extends ResponseException {

	public NoDataException() {
		super("NO DATA");
	}
}
