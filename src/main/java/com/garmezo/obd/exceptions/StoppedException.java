/*
 * ResponseException whose message is the reply text "STOPPED".
 */
package com.garmezo.obd.exceptions;

public class StoppedException extends ResponseException {

	public StoppedException() {
		super("STOPPED");
	}
}
