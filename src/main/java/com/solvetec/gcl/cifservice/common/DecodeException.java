/*
 * Checked exception carrying only a message, with no cause.
 */
package com.solvetec.gcl.cifservice.common;

public class DecodeException extends Exception {
	private static final long serialVersionUID = 1L;
	public DecodeException(String message){
		super(message);
	}
}
