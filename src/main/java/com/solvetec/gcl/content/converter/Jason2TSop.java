/*
 * Produces TSop content from a ContentMap's values by delegating to a TSopApi. The api is either
 * passed in or taken from TSopApi.getTempInstance.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.ctsop.api.TSopApi;

/**
 * 内容结构从Jason到TSop的转换器
 */
public class Jason2TSop implements Convertor {

	TSopApi api = null;
	/**
	 * 构造
	 */
	public Jason2TSop() throws Exception {
		api = TSopApi.getTempInstance();
	}
	
	/**
	 * 构造
	 */
	public Jason2TSop(TSopApi api) throws Exception {
		this.api = api;
	}
	
	/**
	 * 由ContentMap的值生成TSop内容
	 */
	public Content convert(Content c)throws Exception {
		ContentMap c_map = (ContentMap)c;
		// The whole values map is handed to the api, and the input must be a ContentMap.
		return api.getContentTSop(c_map.getValues());
	}
}
