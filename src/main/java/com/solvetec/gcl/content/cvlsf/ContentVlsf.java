/*
 * Holds one message of type "my/vlsf", either as head, body and foot key-value sections or, when
 * dataType is BYTETYPE, as raw bytes. The separator and marker constants here are shared with the
 * section classes and ContentVlsfCodec, which read and write lines of "key value" with a
 * "content:" line before the body. getBytes and toString take the structured route only when
 * dataType equals VLSFTYPE; any other value uses data.
 */
package com.solvetec.gcl.content.cvlsf;

import com.solvetec.gcl.content.Content;
import com.solvetec.platform.Config;

import java.util.ArrayList;

/**
 * <desn> VLSF 特定字段的定长格式 </desn>
 * <Type>业务报文为：my/vlsf</Type>
 * <head>文件头，包含key value值，包含特殊字段sign等</head>
 * <body>文件体，包含key value值</body>
 * <foot>key value值</foot>
 */
public class ContentVlsf extends Content {
	final static String perfix = "VLSF_";
	final static String Line_separator = "\n";
	final static String Para_separator = " ";
	final static String perfix_head = "";
	final static String suffix_head = "";
	final static String perfix_body = "content:";
	final static String suffix_body = ""; 
	final static String perfix_foot = ""; 
	final static String suffix_foot = ""; 
	/**
	 * Field initializers run before this body, so the passed sections replace the empty defaults.
	 */
	public ContentVlsf(VLSFHead head,VLSFBody body,VLSFFoot foot) {
		this.head = head;
		this.body = body;
		this.foot = foot;
	}
	public ContentVlsf() {
	}
	private int dataType = 0;					//数据类型：0--VLSF类型，1--byte类型。
	private byte[] data  = new byte[0];

	private VLSFHead head = new VLSFHead();
	private VLSFBody body = new VLSFBody();
	private VLSFFoot foot = new VLSFFoot();
	
	static final ArrayList<String> HeadParaList = new ArrayList<String>();
	static final ArrayList<String> SignParaList = new ArrayList<String>();
	static{
		// List order is the order VLSFHead writes head lines, and only these keys are written.
		HeadParaList.add("signMethod");
		HeadParaList.add("sign");
		HeadParaList.add("from");
		HeadParaList.add("to");
		HeadParaList.add("type");
		HeadParaList.add("id");
		HeadParaList.add("contentType");
		HeadParaList.add("keepliver");
		HeadParaList.add("contentCharset");
		// Same keys without "sign", used by VLSFHead.toString2.
		SignParaList.add("signMethod");
		SignParaList.add("from");
		SignParaList.add("to");
		SignParaList.add("type");
		SignParaList.add("id");
		SignParaList.add("contentType");
		SignParaList.add("keepliver");
		SignParaList.add("contentCharset");
	}
	
	public VLSFHead getHead() {
		return head;
	}
	public void setHead(VLSFHead head) {
		this.head = head;
	}
	public VLSFBody getBody() {
		return body;
	}
	public void setBody(VLSFBody body) {
		this.body = body;
	}
	
	public VLSFFoot getFoot() {
		return foot;
	}
	public void setFoot(VLSFFoot foot) {
		this.foot = foot;
	}
	@Override
	public String getType() {
		return  "my/vlsf" ;
	}
	@Override
	public byte[] getBytes(Config cfg) throws Exception {
		
		if(this.dataType == VLSFTYPE){
			return ContentVlsfCodec.getInstance().encode(this, cfg);
		}else{
			// Raw data goes out as is, with no length prefix; ContentVlsfCodec.encode would add
			// one for BYTETYPE content when isFirst is false.
			return data;
		}
	}
	public String toString(Config cfg) throws Exception{
		if(this.dataType == VLSFTYPE){
			return   this.head.toString1(cfg) + this.body.toString1(cfg) + this.foot.toString1(cfg); 
		}else{
			// Raw bytes are decoded with the platform default charset, not the configured one.
			if(data != null)
				return new String(data);
			else
				return null;
		}
	}
	
	public int getDataType() {
		return dataType;
	}
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public static final int VLSFTYPE = 0;
	public static final int BYTETYPE = 1;
}
