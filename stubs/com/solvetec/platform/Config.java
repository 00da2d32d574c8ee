/*
 * Stand-in for the maker's platform library (com.solvetec.platform), which is not available.
 * Config: a key -> value map filled by GCLLoder (Strings for <para>, dom4j nodes for <paraxml>).
 */
package com.solvetec.platform;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Node;

public class Config
{
	private final Map<String, Object> values = new HashMap<String, Object>();

	public Config set(String key, Object value)
	{
		values.put(key, value);
		return this;
	}

	public Object get(String key)
	{
		return values.get(key);
	}

	public String gets(String key)
	{
		Object v = values.get(key);
		return v == null ? null : v.toString();
	}

	public String gets(String key, String def)
	{
		String v = gets(key);
		return v == null ? def : v;
	}

	public int geti(String key, int def)
	{
		String v = gets(key);
		if (v == null)
			return def;
		try
		{
			return Integer.parseInt(v.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	public Node getnode(String key)
	{
		Object v = values.get(key);
		return v instanceof Node ? (Node) v : null;
	}
}
