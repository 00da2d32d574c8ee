/*
 * Copies a FLP message's head and body field maps into a new ContentMap under FLP_HEAD and
 * FLP_BODY. Jason2FLP reads these same keys back.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cflp.ContentFLP;
import com.solvetec.gcl.content.cflp.FLPBody;
import com.solvetec.gcl.content.cflp.FLPHead;
import com.solvetec.gcl.content.cmap.ContentMap;

/**
 * 内容结构从FLP报文到ContentMap的转换器
 */
public class FLP2Jason implements Convertor {

	public static final String headName ="FLP_HEAD";
	public static final String bodyName ="FLP_BODY";

	/**
	 * 实现Convert接口,期望第一个参数是ContentFLP类型
	 * 解码成ContentMap类型(服务端)
	 */
	public Content convert(Content c)throws Exception{
		ContentFLP c_flp = (ContentFLP)c;
		ContentMap c_map = new ContentMap();
		FLPHead head =c_flp.getHead();
		FLPBody body = c_flp.getBody();
		
		// The stored values are what getAll returns, the field collections, rather than the
		// FLPHead and FLPBody objects themselves.
		c_map.set(headName,head.getAll());
		c_map.set(bodyName,body.getAll());
		return c_map;
	}
}
