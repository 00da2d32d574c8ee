/*
 * Converts between raw bytes and ContentHfbx. decode cuts the first 224 bytes into header fields
 * following ContentHfbx.headFields, and parses the remaining bytes as XML into the body. encode
 * serialises the body XML, writes the total byte length into MesgLen, and emits the header
 * followed by the body in the configured charset. Callers share one instance through getInstance.
 */
package com.solvetec.gcl.content.chfbx;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.gcl.content.converter.XML2HFBX;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.gcl.content.cxml.ContentXmlCodec;
import com.solvetec.platform.Config;

/**
 * File Name : ContentHfbxCodec.java <br>
 * Description : 外联ContentHfbx的处理类
 */
public class ContentHfbxCodec extends ContentCodec {

	static ContentHfbxCodec inst = new ContentHfbxCodec();

	public static ContentHfbxCodec getInstance() {
		return inst;
	}

	@Override
	public ParseResult<? extends Content> decode(byte[] inBytes, Config cfg)
			throws Exception {
		ParseResult<ContentHfbx> result = new ParseResult<ContentHfbx>();
		result.content = new ContentHfbx();
		// 设置一个默认的值
		result.nConsume = inBytes.length;
		String recvstr = new String(inBytes, cfg.gets("charset", DEFAULT_CHARSET));
		err(recvstr);
		HfbxHead hd = new HfbxHead();
		int idx = 0;
		// Unlike the FLP header, the values are stored untrimmed. Input shorter than the header
		// widths makes arraycopy throw.
		for (int i = 0; i < ContentHfbx.headFields.length; i++) {
			int curlen = Integer.parseInt(ContentHfbx.headFields[i][1]);
			byte[] b = new byte[curlen];
			System.arraycopy(inBytes, idx, b, 0, curlen);
			hd.setVal(ContentHfbx.headFields[i][0], new String(b, cfg.gets("charset", DEFAULT_CHARSET)));
			idx += curlen;
		}
		err(hd.headVal);
		result.content.setHead(hd);
		// The body is everything after the 224-byte header; for example, a 1105-byte input yields
		// an 881-byte body.
		byte[] arr_body = new byte[result.nConsume - ContentHfbx.HEAD_LENGTH_];
		System.arraycopy(inBytes, ContentHfbx.HEAD_LENGTH_, arr_body, 0,
				result.nConsume - ContentHfbx.HEAD_LENGTH_);
		err("报文体：" + new String(arr_body, cfg.gets("charset", DEFAULT_CHARSET)));
		HfbxBody bd = new HfbxBody();
		// setBodyxml parses the text as XML, so a body that is not well-formed XML makes decode
		// throw.
		bd.setBodyxml(new String(arr_body, cfg.gets("charset", DEFAULT_CHARSET)));
		result.content.setBody(bd);
		return result;
	}

	@Override
	public byte[] encode(Content content, Config cfg) throws Exception {
		StringBuffer strBuf = new StringBuffer();
		String bodyStr = ((ContentHfbx) content).getBody().toString1();
		System.err.println("x1==" + bodyStr);
		// The length counts body bytes plus the 224 header bytes; for example, an 881-byte body
		// gives 1105. It must be stored before head.toString, which needs a value for every field;
		// MesgLen is padded to 8 with '0' by its L alignment.
		int totalLen = bodyStr.getBytes(cfg.gets("charset", DEFAULT_CHARSET)).length + ContentHfbx.HEAD_LENGTH_;
		HfbxHead head = ((ContentHfbx) content).getHead();
		head.setVal(ContentHfbx.LENGTH_TAG_, totalLen + "");
		strBuf.append(head.toString(cfg));
		strBuf.append(bodyStr);
		return strBuf.toString().getBytes(cfg.gets("charset", DEFAULT_CHARSET));
	}

	/**
	 * Its body is empty, so the err calls in decode produce no output.
	 */
	public void err(Object obj) {
	}

	/**
	 * Demonstrates the full conversion path: an XML sample is parsed, converted by XML2HFBX, and
	 * encoded.
	 */
	public static void main(String[] args) throws Exception {
		String strTest = "<ebank><HFBX_HEAD><MesgLen>00001105</MesgLen><Blance1>01</Blance1><Blance2>01</Blance2><JYM>0000003430</JYM><TranDate>20110712</TranDate><TranTime>145032</TranTime><TranFlowNo>               </TranFlowNo><TranMsgCode>00000000</TranMsgCode><TranMsgResp>                                                                                                    </TranMsgResp><Repeat>00</Repeat><ReturnFlag>Y</ReturnFlag><TranDept>009999</TranDept><TranRemb>998276</TranRemb><AuthRemb>      </AuthRemb><AuthPwd>      </AuthPwd><TermNo>MOBILE  </TermNo><Remark>                              </Remark></HFBX_HEAD><HFBX_BODY><RESPCODE>0</RESPCODE><RESPMSG>交易成功</RESPMSG><RecNum>2</RecNum><LIST><BillName>直缴</BillName><BillStatus>1</BillStatus></LIST><LIST><BillName>查缴</BillName><BillStatus>1</BillStatus></LIST></HFBX_BODY></ebank>";
		ContentXml xml = (ContentXml) ContentXmlCodec.getInstance().decode(strTest.getBytes(), new Config()).content;
		System.err.println(xml.getRoot().asXML());
		XML2HFBX x2h = new XML2HFBX();
		ContentHfbx hx = (ContentHfbx) x2h.convert(xml);
		System.err.println(new String(ContentHfbxCodec.getInstance().encode(hx, new Config())));
	}

}
