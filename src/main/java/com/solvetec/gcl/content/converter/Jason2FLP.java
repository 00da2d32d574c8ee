/*
 * Reverses FLP2Jason by filling a new FLPHead and FLPBody from the maps stored under FLP_HEAD and
 * FLP_BODY.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cflp.ContentFLP;
import com.solvetec.gcl.content.cflp.FLPBody;
import com.solvetec.gcl.content.cflp.FLPHead;
import com.solvetec.gcl.content.cmap.ContentMap;

import java.util.HashMap;

/**
 * lfp流水报文体
 */
public class Jason2FLP implements Convertor {

	/**
	 * 实现Convert接口,期望第一个参数是ContentMap类型
	 * 解码成ContentFLP类型
	 */
	public Content convert(Content c)throws Exception{
		ContentMap c_jason = (ContentMap)c;
		ContentFLP c_flp = new ContentFLP();
		HashMap<String,Object> map = c_jason.getValues();
		FLPHead head = new FLPHead();
		// This is an unchecked raw cast, so a value that is not a HashMap throws
		// ClassCastException. A missing key passes null to setAll.
		head.setAll((HashMap)map.get("FLP_HEAD"));
		c_flp.setHead(head);
		FLPBody body = new FLPBody();
		body.setAll((HashMap)map.get("FLP_BODY"));
		c_flp.setBody(body);
		return c_flp;
	}
}
