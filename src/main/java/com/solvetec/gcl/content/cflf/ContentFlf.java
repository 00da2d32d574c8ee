/*
 * Holds one FLF message as three parts, each kept as a string map: a fixed-width head, a
 * colon-separated key/value body and a fixed-width foot. The static tables and markers here are
 * shared by the codec and the part classes, which read them to slice and rebuild the wire text.
 */
package com.solvetec.gcl.content.cflf;

import com.solvetec.gcl.content.Content;
import com.solvetec.platform.Config;

/**
 * Flf报文内容
 */
public class ContentFlf extends Content{
	/**
	 * Equals the sum of the head widths in headFields (3+1+6+1+4+8+6+6+6+6+10+4+20+1 = 82), so it
	 * must change whenever that table does.
	 */
	static final int HEAD_LENGTH_ = 82;
	static final String LENGTH_TAG_ = "MesgLen";
	static final String perfix_head = "{1:";
	static final String suffix_head = "}";
	/**
	 * Each row is name, byte width, pad side (L, R or empty for none) and fill value; row order is
	 * wire order, and BlockMark and FinalMark hold the "{1:" and "}" markers themselves.
	 */
	static final String[][] headFields = {
		{"BlockMark","3","",""},
		{"VerID","1","",""},
		{LENGTH_TAG_,"6","L","0"},
		{"SubSysType","1","",""},
		{"TradeCode","4","",""},
		{"WorkDate","8","",""},
		{"WorkTime","6","",""},
		{"TraceNo","6","L","0"},
		{"BrNo","6","R"," "},
		{"Tell","6","R"," "},
		{"Tty","10","R"," "},
		{"ReplyCode","4","",""},
		{"Reserve","20","",""},
		{"FinalMark","1","",""}
	};
 
	static final String perfix_body = "{2:";
	static final String separator_body = ":";
	static final String suffix_body = "}";
	static final String CONTENTFLF_PERFIX_ = "FLF_";
	
	
	static final String perfix_foot = "{C:";
	static final String suffix_foot = "}";
	static final String[][] footFields = {
		{"BlockMark","3","",""},
		{"MAC","32","",""},
		{"FinalMark","1","",""}
	};
	
	
	private FLFHead head = new FLFHead();
	private FLFBody body = new FLFBody(); 
	private FLFFoot foot = new FLFFoot();
	
	
	public FLFHead getHead() {
		return head;
	}
	public void setHead(FLFHead head) {
		this.head = head;
	}
	public FLFBody getBody() {
		return body;
	}
	public void setBody(FLFBody body) {
		this.body = body;
	}
	public FLFFoot getFoot() {
		return foot;
	}
	public void setFoot(FLFFoot foot) {
		this.foot = foot;
	}
	
	public String getType(){
		return "my/flf";
	}
	
	public String getHeadVal(String key)throws Exception{
		return getHead().getVal(key);
	}
	public String getBodyVal(String key)throws Exception{
		return getBody().getVal(key);
	}
	public String getFootVal(String key)throws Exception{
		return getFoot().getVal(key);
	}	

	/**
	 * Encoding rewrites the head's MesgLen value before the bytes are built.
	 */
	@Override
	public byte[] getBytes(Config cfg) throws Exception{
		return ContentFlfCodec.getInstance().encode(this, cfg);
	}
	
}
