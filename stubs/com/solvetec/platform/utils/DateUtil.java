/*
 * Stand-in for the maker's platform library (com.solvetec.platform), which is not available.
 */
package com.solvetec.platform.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil
{
	public static String getCurDate(long millis, String pattern)
	{
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
}
