/*
 * Holds an empty entry point; running it does nothing.
 */
package com.solvetec.gcl.timetask.test;

public class TimeTaskTest {
	public static void main(String[] args)  {
	}
}
