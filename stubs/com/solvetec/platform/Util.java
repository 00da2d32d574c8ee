/*
 * Stand-in for the maker's platform library (com.solvetec.platform), which is not available.
 */
package com.solvetec.platform;

public class Util
{
	public static void sleep(int ms)
	{
		com.solvetec.platform.utils.Util.sleep(ms);
	}
}
