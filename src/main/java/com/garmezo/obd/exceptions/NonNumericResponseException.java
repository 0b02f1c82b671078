/*
 * Unchecked exception, outside ResponseException, whose message carries the unreadable raw
 * response.
 */
package com.garmezo.obd.exceptions;

public class NonNumericResponseException extends RuntimeException {
	public NonNumericResponseException(String rawData) {
		super("Error reading response: " + rawData);
	}
}
