/*
 * Models one key-value packet as a head, a body and a foot, each a map of strings, plus a separate
 * text KV_STR. ContentKVCodec.decode fills the head and body from received bytes, and builds the
 * foot only when perfix_foot is non-empty. getBytes hands this object to the codec's encode, which
 * writes KV_STR alone. The static constants drive that parsing and the fixed-width output built by
 * KVHead and KVFoot.
 */
package com.solvetec.gcl.content.kv;

import com.solvetec.gcl.content.Content;
import com.solvetec.platform.Config;

/**
 * FLF协议包
 */
public class ContentKV extends Content {

	/************************** CONST FOR PACK PARSE **********************************/
	/**
	 * 头部长度域的长度
	 */
	public final static int HEAD_LENGTH_ = 4;

	/**
	 * 报文长度域的标识符
	 */
	public final static String LENGTH_TAG_ = "MesgLen";

	/**
	 * 报文头字段前缀,可以为空,为空表示没有字段前缀
	 */
	public static final String perfix_head = "";

	/** 内容包的头部每个字段的分隔符,可以为空,为空表示长度固定 **/
	public static final String separator_head_key = "\n";
	/**
	 * The codec splits each head line at this space and keeps the part after it as the value.
	 */
	public static final String separator_head_field = " ";
	/**
	 * 内容包头部域定义,目前只支持数字和字符型; 一般包头不可以定长也不可以为空；
	 */
	public static final String headFields[][] = {
			// { 名称, 长度, 类型(i 数字 / s 字符, 空为 s) }
			{ "signMethod", "3", "" }, { "sign", "n", "" }, { "from", "n", "" },
			{ "to", "n", "" },
			{ "type", "7 or 8", "" }, { "id", "14", "" },
			{ "contentType", "8", "" }, { "keepliver", "6", "" },
			{ "contentCharset", "6", "" } };
	/**
	 * 内容包的头部定义(类型+版本)后缀，为空表示不解析后缀
	 */
	final static String suffix_head = "";

	/************************** END CONST FOR PACK PARSE *******************************/

	/***************************** PACK DESIGN *******************************************/

	// 目前只有但个content为键值对，一般不可以改插件的带下和分隔符
	/** 内容包的定义值,content的内容以键值对的形式 **/
	public static final String perfix_body = "content:";
	/** 内容包的键值对,声明可以自定义长度和分隔符没有错,但无实际意义,一行一个键值对 **/
	public static final String separator_body = "\n";
	/** 键值对的分隔符 **/
	public static final String separator_field = ": ";
	public static final String suffix_body = "";

	/**
	 * KVBody.toString1 removes every "KV_" from each body key before writing it, so a key
	 * "KV_name" is written as "name".
	 */
	public static final String CONTENTFLF_PERFIX_ = "KV" + "_";

	/** 内容包的尾部域定义前缀,可以为空,为空表示不解析尾部域 **/
	public static final String perfix_foot = "";
	/** 内容包的尾部每个字段的分隔符,可以为空,为空表示长度固定 **/
	public static final String separator_foot = "";
	public static final String separator_foot_field = "";
	public static final String suffix_foot_body = "";

	/**
	 * 内容包尾部域定义, 为空表示不解析尾部域；name与构建KV数据域时保持一致
	 */
	final static String footFields[][] = {
			// { 名称, 长度, 类型(i 数字 / s 字符, 空为 s) }
	};

	/** 内容包的尾部域定义后缀，为空表示不解析后缀 **/
	final static String suffix_foot = "";
	private KVHead head;
	private KVBody body;
	private KVFoot foot;

	/**
	 * Each instance holds its own text, so setKV_STR changes only what this ContentKV encodes.
	 */
	private String KV_STR = new String();

	/**
	 * The no-argument form starts with three empty parts, so the get...Val methods return null for
	 * unknown keys instead of failing.
	 */
	public ContentKV() {
		head = new KVHead();
		body = new KVBody();
		foot = new KVFoot();
	}

	/**
	 * The given parts are stored by reference; a null one makes the matching get...Val call throw
	 * NullPointerException.
	 */
	public ContentKV(KVHead head, KVBody body, KVFoot foot) {
		this.head = head;
		this.body = body;
		this.foot = foot;
	}

	public KVHead getHead() {
		return head;
	}

	public void setHead(KVHead head) {
		this.head = head;
	}

	public KVBody getBody() {
		return body;
	}

	public void setBody(KVBody body) {
		this.body = body;
	}

	public KVFoot getFoot() {
		return foot;
	}

	public void setFoot(KVFoot foot) {
		this.foot = foot;
	}

	@Override
	public String getType() {
		return "my/flf";
	}

	public String getHeadVal(String key) throws Exception {
		return getHead().getVal(key);
	}

	public String getBodyVal(String key) throws Exception {
		return getBody().getVal(key);
	}

	public String getFootVal(String key) throws Exception {
		return getFoot().getVal(key);
	}

	@Override
	public byte[] getBytes(Config cfg) throws Exception {
		// Output comes only from KV_STR, not from the head, body or foot.
		return ContentKVCodec.getInstance().encode(this, cfg);
	}

	public String getKV_STR() {
		return KV_STR;
	}

	public void setKV_STR(String kV_STR) {
		KV_STR = kV_STR;
	}

}
