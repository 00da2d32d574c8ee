/*
 * Converts FLP messages to and from bytes through one shared instance. Decoding splits the input
 * at a fixed head length, parses the head, then reads the transaction code and optional bank code
 * from it to choose how the body is parsed. Encoding takes the same two values from the head to
 * format the body, and appends the body text after the head text.
 */
package com.solvetec.gcl.content.cflp;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.converter.FLP2Jason;
import com.solvetec.gcl.content.converter.Jason2FLP;
import com.solvetec.platform.Config;

import java.util.ArrayList;
import java.util.HashMap;

public class ContentFLPCodec extends ContentCodec {
	static ContentFLPCodec inst = new ContentFLPCodec();

	public static ContentFLPCodec getInstance() {
		return inst;
	}

	@Override
	public ParseResult<? extends Content> decode(byte[] inBytes, Config cfg)
			throws Exception {

		ParseResult<ContentFLP> result = new ParseResult<ContentFLP>();

		result.content = new ContentFLP();
		// The whole input counts as consumed; input shorter than the head length makes arraycopy
		// throw IndexOutOfBoundsException.
		result.nConsume = inBytes.length;
		result.content.setFlpByte(inBytes);
		
		int headLen=FLPPackageHead.getHeadLen("HEAD_LENGTH");
		byte[] recv_head=new byte[headLen];
		System.arraycopy(inBytes, 0, recv_head, 0, headLen);

		/** 解析头信息 */
		result.content.setHead(FLPPackageHead.decode(recv_head, cfg));

		FLPAttsEntity tranNumAtt = FLPPackageHead.attsMap.get("TRANNUM");
		// attsMap maps TRANNUM to an attribute whose value is the head key holding the transaction
		// code; TRANNUM is required, while a missing BANKCODE entry leaves bankJgm null.
		String tranCode = result.content.getHeadVal(tranNumAtt.getValue());
		FLPAttsEntity bankCodeAtt = FLPPackageHead.attsMap.get("BANKCODE");
		String bankJgm = null;
		if (bankCodeAtt != null)	
			bankJgm = result.content.getHeadVal(bankCodeAtt.getValue());
		
		// The body is the rest of the input: e.g. 100 input bytes with a head length of 40 give a
		// 60-byte body starting at offset 40.
		int bodyLen=inBytes.length-headLen;
		byte[] recv_body = new byte[bodyLen];
		System.arraycopy(inBytes, headLen, recv_body, 0, bodyLen);

		/**  根据交易码解析域信息 */
		result.content.setBody(FLPPackageBody.decode(recv_body, tranCode,bankJgm, cfg));
		
		return result;
	}

	@Override
	public byte[] encode(Content content, Config cfg) throws Exception {
		StringBuffer strBuf = new StringBuffer();

		FLPHead head=((ContentFLP)content).getHead();
		FLPBody body=((ContentFLP)content).getBody();
		
		String headStr = FLPPackageHead.encode(head,cfg);
		
		FLPAttsEntity tranNumAtt = FLPPackageHead.attsMap.get("TRANNUM");
		FLPAttsEntity bankCodeAtt = FLPPackageHead.attsMap.get("BANKCODE");
		String bankJgm = null;
		if (bankCodeAtt != null)	
			bankJgm = head.getVal(bankCodeAtt.getValue());
		
		String bodyStr = FLPPackageBody.encode(body, head.getVal(tranNumAtt.getValue()),bankJgm, cfg);

		strBuf.append(headStr).append(bodyStr);
		// Head and body are joined as text and encoded with the charset from cfg, or
		// DEFAULT_CHARSET if none is set.
		return strBuf.toString().getBytes(cfg.gets("charset", DEFAULT_CHARSET));
	}
	
	
	
	/**
	 * Round-trip demo: builds head and body maps with a two-row List, converts them to FLP,
	 * encodes and prints them, then decodes with the platform charset and converts back.
	 */
	public static void main(String[] args)throws Exception{
		FLPParse.loadFile(System.getProperty("WORKDIR") + "/config/CupBankContent/CupBankContent.xml").parseXml();
		HashMap Head = new HashMap();
		Head.put("TRANNUM", "990201");
		Head.put("CHANNELCODE", "123");
		Head.put("BANKCODE", "145");
		HashMap Body = new HashMap();
		Body.put("USERNAME", "xxx");
		Body.put("IDTYPE", "11");
		Body.put("COUNT", "2");

		ArrayList rows = new ArrayList();
		HashMap row1 = new HashMap();
		row1.put("PAYACCTTYPE1", "1");
		row1.put("PAYACCTTYPE2", "2");
		rows.add(row1);

		HashMap row2 = new HashMap();
		row2.put("PAYACCTTYPE1", "3");
		row2.put("PAYACCTTYPE2", "4");
		rows.add(row2);
		
		Body.put("List", rows);

		ContentMap cmap = new ContentMap();
		cmap.set("FLP_HEAD", Head);
		cmap.set("FLP_BODY", Body);
		
		Jason2FLP j2flp=new Jason2FLP();
		ContentFLP flp=(ContentFLP) j2flp.convert(cmap);
		String str=new String(ContentFLPCodec.getInstance().encode(flp, new Config()));
		System.err.println(str);

		ContentFLPCodec.getInstance();
		ContentFLP cflp = (ContentFLP) ContentFLPCodec.getInstance().decode(str.getBytes(),new Config()).content;

		FLP2Jason flp2j = new FLP2Jason();
		cmap = (ContentMap) flp2j.convert(cflp);
		System.err.println(cmap.getValues());
		
		
	}
}
