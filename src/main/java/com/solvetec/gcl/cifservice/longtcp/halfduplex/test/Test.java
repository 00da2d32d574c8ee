/*
 * Prints the parse of a zero-padded four-digit string, giving 0.
 */
package com.solvetec.gcl.cifservice.longtcp.halfduplex.test;

public class Test {

	public static void main(String[] args) {
		System.out.println(Integer.parseInt("0000"));
	}

}
