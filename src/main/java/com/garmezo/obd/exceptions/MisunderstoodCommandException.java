/*
 * ResponseException whose message is the single question mark reply.
 */
package com.garmezo.obd.exceptions;

public class MisunderstoodCommandException extends ResponseException {

	public MisunderstoodCommandException() {
		super("?");
	}
}
