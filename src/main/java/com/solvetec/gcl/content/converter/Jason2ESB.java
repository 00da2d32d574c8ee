/*
 * Rebuilds a ContentEsb from a ContentMap shaped like ESB2Jason's output. The head and body under
 * ESB_HEAD and ESB_BODY are copied before being set on the new message.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cesb.ContentEsb;
import com.solvetec.gcl.content.cesb.entity.EsbBody;
import com.solvetec.gcl.content.cesb.entity.EsbHead;
import com.solvetec.gcl.content.cmap.ContentMap;

import java.util.HashMap;

/**
 * 内容结构从ContentMap到ESB报文的转换器
 */
public class Jason2ESB implements Convertor {

	/**
	 * 实现Convert接口,期望第一个参数是ContentMap类型
	 * 解码成ContentEsb类型
	 */
	public Content convert(Content c)throws Exception{
		ContentMap c_jason = (ContentMap)c;
		ContentEsb c_esb = new ContentEsb();
		HashMap<String,Object> map = c_jason.getValues();
		
		// A missing ESB_HEAD or ESB_BODY entry makes the copy call throw NullPointerException. A
		// value of another type throws ClassCastException.
		EsbHead head = (EsbHead)((EsbHead)map.get("ESB_HEAD")).copy();
		EsbBody body = (EsbBody)((EsbBody)map.get("ESB_BODY")).copy();
		c_esb.setHead(head);
		c_esb.setBody(body);
		
		// A null or empty ROOT_NAME leaves whatever root name the new ContentEsb already has.
		String root_name = (String)map.get("ROOT_NAME");
		if(root_name != null && !"".equals(root_name))
			c_esb.setRootElementName(root_name);
		return c_esb;
	}
}
