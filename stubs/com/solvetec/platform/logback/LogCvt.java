/*
 * Stand-in for the maker's platform library (com.solvetec.platform), which is not available.
 * Hands every line to logback through slf4j; it never writes to System.err, which
 * SystemErrInterceptor replaces with a stream that logs through this class.
 */
package com.solvetec.platform.logback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogCvt
{
	private static final Logger log = LoggerFactory.getLogger("GCL");

	public static void debug(String msg)
	{
		log.debug(msg);
	}

	public static void info(String msg)
	{
		log.info(msg);
	}

	public static void error(String msg)
	{
		log.error(msg);
	}

	public static void error(String msg, Throwable t)
	{
		log.error(msg, t);
	}
}
