package com.solvetec.gcl.content.cudf;

import com.solvetec.platform.Config;

import java.util.HashMap;

import org.dom4j.Node;

public abstract class BasicUdfParser {
		//定义应用包加载的key
		public static final String PARSER_LIB="parserLib";
		/**
		 *
		 * @Title: evaluate
		 * @Description: 表达式解析
		 * @param @param sExpr
		 * @param @param mapData
		 * @param @return
		 * @return Object
		 * @throws
		 */
		public abstract Object evaluate(String sExpr,HashMap<String, Object> mapData);
		/**
		 * @Title: getUDFPackageParserInstance
		 * @Description: 获取解析类实例
		 * @param cfg
		 * @param @return
		 * @param @throws InstantiationException
		 * @param @throws IllegalAccessException
		 * @param @throws ClassNotFoundException
		 * @return BasicUdfParser
		 * @throws
		 */
		public static BasicUdfParser getUDFPackageParserInstance(Config cfg)throws InstantiationException, IllegalAccessException, ClassNotFoundException{
			// The parser class name comes from the pack_property/parserLib node, and a missing
			// node or empty text raises the RuntimeException below.
			Node ele = cfg.getnode("pack_property").selectSingleNode("parserLib");
			String text = (ele == null) ? "" : ele.getText();
			if((ele==null) ||("".equals(text))){
				throw  new RuntimeException(String.format("ClassPath not set[%s] in xml ! Please set the [%s] for executing the method!",PARSER_LIB,PARSER_LIB));			
			}
			
			// The named class must extend BasicUdfParser and have a public no-argument
			// constructor, or newInstance or the cast throws.
			BasicUdfParser parser = (BasicUdfParser) Class.forName(text).newInstance();
			return parser;
		};
}
