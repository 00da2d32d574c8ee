/*
 * Stand-in for the maker's platform library (com.solvetec.platform), which is not available.
 * Appends a jar to the application class loader, so that Class.forName finds its classes.
 * Needs the JVM option --add-opens java.base/jdk.internal.loader=ALL-UNNAMED.
 */
package com.solvetec.platform.utils;

import java.io.File;
import java.lang.reflect.Method;

import com.solvetec.platform.logback.LogCvt;

public class ClassLoaderUtil
{
	public static void addClassPath(File jar)
	{
		try
		{
			ClassLoader loader = ClassLoader.getSystemClassLoader();
			Method m = loader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
			m.setAccessible(true);
			m.invoke(loader, jar.getAbsolutePath());
			LogCvt.info("加载jar: " + jar);
		}
		catch (Throwable e)
		{
			LogCvt.error("加载jar失败: " + jar, e);
		}
	}
}
