/*
 * Evaluates a UDF expression with one shared JEXL 3 engine, using the given map as its variables.
 * The engine's restricted permissions are widened only to the cudf package, so expressions can
 * call the parsers there.
 */
package com.solvetec.gcl.content.cudf;

import java.util.HashMap;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

/**
 * UDF表达式解析(Apache Commons JEXL 3), 在 pack_property/parserLib 中配置本类名.
 * 表达式可调用上下文 UDF 对应的 UDFPackageParser, 如 UDF.getValInt('CNT'), 或直接使用 _SYS_PACKLEN-8.
 */
public class JexlUdfParser extends BasicUdfParser {
	private static final JexlEngine JEXL = new JexlBuilder()
			.permissions(JexlPermissions.RESTRICTED.compose("com.solvetec.gcl.content.cudf.*")).create();

	@Override
	public Object evaluate(String sExpr, HashMap<String, Object> mapData) {
		return JEXL.createExpression(sExpr).evaluate(new MapContext(mapData));
	}
}
