/*
 * Wraps an ESB message's head object, body object and root element name into a ContentMap under
 * ESB_HEAD, ESB_BODY and ROOT_NAME. Jason2ESB reads the same three keys to rebuild a message.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cesb.ContentEsb;
import com.solvetec.gcl.content.cesb.entity.EsbBody;
import com.solvetec.gcl.content.cesb.entity.EsbHead;
import com.solvetec.gcl.content.cmap.ContentMap;

/**
 * 内容结构从ESB报文到ContentMap的转换器
 */
public class ESB2Jason implements Convertor {

	/**
	 * 实现Convert接口,期望第一个参数是ContentEsb类型
	 * 解码成ContentMap类型(服务端)
	 */
	public Content convert(Content c)throws Exception{
		// Any input other than a ContentEsb makes this cast throw ClassCastException.
		ContentEsb esb = (ContentEsb)c;
		ContentMap c_map = new ContentMap();
		EsbHead head =esb.getHead();
		EsbBody body = esb.getBody();
		
		c_map.set("ESB_HEAD",head);
		c_map.set("ESB_BODY",body);
		
		c_map.set("ROOT_NAME",esb.getRootElementName());
		return c_map;
	}
}
