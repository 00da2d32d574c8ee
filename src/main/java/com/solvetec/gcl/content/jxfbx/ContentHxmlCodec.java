/*
 * Splits incoming bytes into an optional fixed-width head and an XML body, and joins them again in
 * encode. The head is handled only when a cfg flag is set: isCutHead on decode and isAddHead on
 * encode, both false by default. A message that carries a head must therefore be decoded with
 * isCutHead set to true.
 */
package com.solvetec.gcl.content.jxfbx;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.platform.Config;
import com.solvetec.platform.utils.UnicodeUtils;

/**
 *  名称：ContentHxmlCodec.java
 *	描述：处理hxml数据，包括组包，拆包操作	
 *	hxml协议数据定义：
 *	head头 长度为8 默认数据为"06921007"
 *	body为xml格式数据
 */
public class ContentHxmlCodec extends ContentCodec {
	static ContentHxmlCodec inst=new ContentHxmlCodec();
	
	public static ContentHxmlCodec getInstance() {
		return inst;
	}
	
	@Override
	public ParseResult<? extends Content> decode(byte[] inBytes, Config cfg) throws Exception {
		// 将数据转成ParseResult对象
		ParseResult<ContentHxml>result = new ParseResult<ContentHxml>();
		result.content = new ContentHxml();
		result.nConsume = inBytes.length;

		// 拆head
		HxmlHead hxmlHead = new HxmlHead();
		int idx = 0;//数据索引
		// Example: with isCutHead true, the single 8-byte head field is copied from inBytes[0..7]
		// and idx becomes 8, so the body is inBytes[8..]. Input shorter than 8 bytes makes
		// arraycopy throw.
		boolean isCutHead = Boolean.parseBoolean(cfg.gets("isCutHead", "false"));//是否需要拆头
		if(isCutHead){
			for (int i = 0; i < ContentHxml.headFields.length; i++) {
				int curlen = Integer.parseInt(ContentHxml.headFields[i][1]);
				byte[] field = new byte[curlen];
				System.arraycopy(inBytes, idx, field, 0, curlen);
				// A new ContentHxml already has an empty head, which is replaced only when the
				// head is cut.
				hxmlHead.setVal(ContentHxml.headFields[i][0], new String(field, cfg.gets("charset", DEFAULT_CHARSET)));
				idx += curlen;
			}
			result.content.setHead(hxmlHead);	
		}

		// 拆body
		byte[] arr_body = new byte[result.nConsume-idx];//创建一个临时数组，并初始化长度(实际body的长度)
		System.arraycopy(inBytes, idx, arr_body, 0, result.nConsume-idx);//赋值
		HxmlBody hxmlBody = new HxmlBody();
		// setBodyxml parses the string as XML, so a malformed body throws here.
		hxmlBody.setBodyxml(new String(arr_body, cfg.gets("charset", DEFAULT_CHARSET)),cfg);//解析body中的xml
		result.content.setBody(hxmlBody);
		return result;
	}

	@Override
	public byte[] encode(Content content, Config cfg) throws Exception {
		StringBuffer strBuf = new StringBuffer();
		String bodyStr = ((ContentHxml) content).getBody().toString(cfg);
		HxmlHead head = ((ContentHxml) content).getHead();
		boolean isAddHead = Boolean.parseBoolean(cfg.gets("isAddHead", "false"));
		if(isAddHead){
			strBuf.append(head.toString(cfg));
		}
		strBuf.append(bodyStr);

		// This branch runs only when charset equals "GBK" exactly and needConvert is true. It
		// rewrites the "GBK" declaration text to "UTF-8", passes the string through
		// UnicodeUtils.gbk2UTF8, and encodes it with the platform default charset.
		if(cfg.gets("charset", DEFAULT_CHARSET).equals("GBK") && Boolean.parseBoolean(cfg.gets("needConvert", "false"))) {
			return UnicodeUtils.gbk2UTF8(strBuf.toString().replace("\"GBK\"", "\"UTF-8\"")).getBytes();
		} else {
			return strBuf.toString().getBytes(cfg.gets("charset", DEFAULT_CHARSET));
		}
	}
}
