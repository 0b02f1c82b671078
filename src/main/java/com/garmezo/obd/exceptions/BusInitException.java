/*
 * ResponseException whose message is the reply text "BUS INIT... ERROR".
 */
package com.garmezo.obd.exceptions;

public class BusInitException extends ResponseException {

	public BusInitException() {
		super("BUS INIT... ERROR");
	}
}
