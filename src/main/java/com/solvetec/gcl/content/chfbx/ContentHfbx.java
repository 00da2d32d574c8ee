/*
 * A message with a fixed-width text header and an XML body, held as an HfbxHead and an HfbxBody.
 * The headFields table drives both header decoding in ContentHfbxCodec and header padding in
 * HfbxHead.toString. Both serialisation methods delegate to the shared ContentHfbxCodec instance.
 */
package com.solvetec.gcl.content.chfbx;

import com.solvetec.gcl.content.Content;
import com.solvetec.platform.Config;

/**
 * Description : Hfbx格式报文
 */
public class ContentHfbx extends Content {
	/**报文头长度*/
	final static int HEAD_LENGTH_ = 224;
	/**总长度head域名*/
	final static String LENGTH_TAG_ = "MesgLen";
	
	/**
	 * Each row gives the field name, the byte width, the alignment (R, L or empty) and the fill
	 * character. The widths add up to 224, which equals HEAD_LENGTH_, the offset the codec uses to
	 * find the body, so changing one means changing the other. A row with empty alignment gets no
	 * padding, so its value must already be the exact width.
	 */
	final static String[][] headFields = {
		{"MesgLen",	"8", "L", "0"},
		{"Blance1",	"2", "", ""},
		{"Blance2",	"2", "", ""},
		{"JYM",	"10", "R", " "},
		{"TranDate",	"8", "", ""},
		{"TranTime",	"6", "", ""},
		{"TranFlowNo",	"15", "R", " "},
		{"TranMsgCode",	"8", "R", " "},
		{"TranMsgResp",	"100", "R", " "},
		{"Repeat",	"2", "R", " "},
		{"ReturnFlag",	"1", "", ""},
		{"TranDept",	"6", "", ""},
		{"TranRemb",	"6", "", ""},
		{"AuthRemb",	"6", "R", " "},
		{"AuthPwd",	"6", "R", " "},
		{"TermNo",	"8", "", ""},
		{"Remark",	"30", "R", " "}
	};
	/**
	 * Starts non-null, so getHeadVal works on a new message; it returns null for a key that has
	 * not been set.
	 */
	private HfbxHead head = new HfbxHead();
	private HfbxBody body = new HfbxBody();
	
	/**
	 * 返回报文头
	 */
	public HfbxHead getHead() {
		return head;
	}
	public void setHead(HfbxHead head) {
		this.head = head;
	}
	
	/**
	 * 获取报文体的对象
	 */
	public HfbxBody getBody() {
		return body;
	}
	
	public void setBody(HfbxBody body) {
		this.body = body;
	}
	
	@Override
	public String getType() {
		return "my/hfbx";
	}

	public String getHeadVal(String key) throws Exception{
		return this.getHead().getVal(key);
	}
	
	/**
	 * 获取报文体所有值的字符
	 * @throws Exception
	 */
	public String getBodyVal() throws Exception {
		return  this.getBody().toString();
	}
	
	@Override
	public byte[] getBytes(Config cfg) throws Exception {
		return ContentHfbxCodec.getInstance().encode(this, cfg);
	}

	public byte[] encode(Config config) throws Exception {
		return ContentHfbxCodec.getInstance().encode(this, config);
	}
	
}
