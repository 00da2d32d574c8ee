/*
 * Adapts ContentUdf to the ContentCodec interface, using the request flag and package ID held on
 * the codec instance to choose the format. decode returns the unpacked ContentXml rather than the
 * ContentUdf. encode accepts a ContentUdf as is, or converts other content through XML2Udf first.
 */
package com.solvetec.gcl.content.cudf;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.gcl.content.converter.XML2Udf;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.platform.Config;

import org.dom4j.DocumentHelper;

public class ContentUdfCodec extends ContentCodec {

	/**
	 * Shared instance used by ContentUdf.getBytes, so its request flag decides the format for
	 * every such call.
	 */
	static ContentUdfCodec inst = new ContentUdfCodec();

	public static ContentUdfCodec getInstance() {
		return inst;
	}

	@Override
	public ParseResult<? extends Content> decode(byte[] inBytes, Config cfg) throws Exception {
		ContentUdf udf = new ContentUdf();
		// A false return from unpackUdf becomes an exception here; that covers config, head, body
		// and length-mismatch failures alike.
		if (!udf.unpackUdf(inBytes, cfg, super.getReqFlag(), super.getReqPkgID()))
			throw new Exception("UDF解包失败!");
		ParseResult<Content> result = new ParseResult<Content>();
		result.content = udf.toXML();
		// The full input length is reported because unpackUdf rejects any partial decode.
		result.nConsume = inBytes.length;
		return result;
	}

	@Override
	public byte[] encode(Content content, Config cfg) throws Exception {
		ContentUdf udf = null;
		if (content instanceof ContentUdf) {
			udf = (ContentUdf) content;
		} else {
			XML2Udf convert = new XML2Udf();
			udf = (ContentUdf) convert.convert(content);
		}
		
		return udf.packUdf(cfg, super.getReqFlag());
	}

	public static void main(String[] argv) {
		Config cfg = new Config();
		cfg.set("ReqUdfCfgFile", "/config/msgsec/SRBankCounterReq.xml");
		cfg.set("RspUdfCfgFile", "/config/msgsec/SRBankCounterRsp.xml");

		String content = "000002568803AAAAAA      SUCCESS                                                     ";
		content += "2058 201309111653001111111111111100000         2  1   1 ";
		content += "6222300015371401                20131001100000         1  1";
		content += "2   2 6222300015371402                20131002100000         1  1";

		try {
			// 明细笔数由表达式取自 RECCNT, 须配置表达式解析类
			cfg.set("pack_property", DocumentHelper.parseText("<value><parserLib>"
					+ JexlUdfParser.class.getName() + "</parserLib></value>").getRootElement());
			// 样例为响应报文, 按响应格式解包
			ContentUdfCodec codec = new ContentUdfCodec();
			// Without this flag the request format file would be used for the sample.
			codec.setReqFlag(PKG_FLAG_RSP);
			ContentXml content2 = (ContentXml) codec.decode(content.getBytes(), cfg).content;
			System.out.println(content2.getRoot().asXML());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
