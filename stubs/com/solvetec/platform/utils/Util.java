/*
 * Stand-in for the maker's platform library (com.solvetec.platform), which is not available.
 */
package com.solvetec.platform.utils;

public class Util
{
	public static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** Two hex digits a byte, most significant byte first. */
	public static String hex(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(hex(b));
		return sb.toString();
	}

	public static String hex(byte b)
	{
		return String.format("%02x", b & 0xff);
	}
}
