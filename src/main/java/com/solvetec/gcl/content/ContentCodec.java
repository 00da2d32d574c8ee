package com.solvetec.gcl.content;

import com.solvetec.platform.Config;

import java.nio.charset.Charset;

public abstract class ContentCodec {

	/**
	 * Defaults to PKG_FLAG_REQ.
	 */
	private int reqFlag = PKG_FLAG_REQ;
	private String reqPkgID;
	public static final int PKG_FLAG_REQ = 1;
	public static final int PKG_FLAG_RSP = 2;

	public String getReqPkgID() {
		// Returns an empty string when no ID is set, so callers never get null.
		return reqPkgID != null ? reqPkgID : "";
	}

	public void setReqPkgID(String reqPkgID) {
		this.reqPkgID = reqPkgID;
	}

	public int getReqFlag() {
		return reqFlag;
	}

	public void setReqFlag(int reqFlag) {
		this.reqFlag = reqFlag;
	}

	/**
	 * 解码数据
	 * 
	 * @param bb
	 *            待解码的数据报文
	 * @param conf
	 *            配置
	 * @return 解码结果
	 * @throws Exception
	 */
	abstract public ParseResult<? extends Content> decode(byte[] bb, Config conf) throws Exception;

	/**
	 * 编码数据
	 * 
	 * @param content
	 *            待编码的内容
	 * @param conf
	 *            配置
	 * @return 编码完成的报文
	 * @throws Exception
	 */
	abstract public byte[] encode(Content content, Config conf) throws Exception;

	public static final String DEFAULT_CHARSET;
	static {
		// The JVM default charset's display name, fixed when the class loads.
		DEFAULT_CHARSET = Charset.defaultCharset().displayName();
	}
}
