/*
 * Stand-in for the maker's platform library (com.solvetec.platform), which is not available.
 * Loads WORKDIR/config/SystemConfig.xml once; a key is the dotted element path from the root.
 */
package com.solvetec.platform.config;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

import com.solvetec.platform.logback.LogCvt;

public class SystemConfigUtil
{
	private static Document doc;

	public static synchronized void LoadSystemConfig()
	{
		if (doc != null)
			return;
		File f = new File(System.getProperty("WORKDIR") + File.separator + "config" + File.separator + "SystemConfig.xml");
		try
		{
			doc = new SAXReader().read(f);
		}
		catch (Exception e)
		{
			LogCvt.info("系统配置文件加载失败: " + f + " " + e.getMessage());
		}
	}

	public static boolean isNullConfig()
	{
		return doc == null;
	}

	public static String getConfigValue(String key)
	{
		if (doc == null)
			return null;
		Node n = doc.selectSingleNode("/" + key.replace('.', '/'));
		return n == null ? null : n.getText();
	}
}
