/*
 * Stand-in for the maker's platform library (com.solvetec.platform), which is not available.
 */
package com.solvetec.platform.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarUtil
{
	private static final String[] WEEK = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	public static String formatDateByFormat(Date date, String pattern)
	{
		return new SimpleDateFormat(pattern).format(date);
	}

	/** The current weekday as its Chinese name. */
	public static String getCurWeek()
	{
		return WEEK[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
	}
}
