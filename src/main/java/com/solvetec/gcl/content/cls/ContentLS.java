package com.solvetec.gcl.content.cls;

import com.solvetec.gcl.content.Content;
import com.solvetec.platform.Config;

/**
 * LS格式
 *
 */
public class ContentLS extends Content {
	public static final String BODY_RESULTS = "Results";
	/**
	 * Each row is name, byte width, pad side ("L", "R", or empty for spaces on the right) and pad
	 * character. Row order is wire order, and the widths sum to a 58-byte header.
	 */
	public static final String[][] HEAD_FIELDS = { { "报文体长度", "8", "L", "0" }, { "交易代码", "6", "", "" },
			{ "报文类型", "2", "", "" }, { "文件传送标志", "1", "", "" }, { "加密卡ID", "8", "L", "0" },
			{ "报文校验码", "16", "", "" }, { "保留", "8", "L", " " }, { "服务名称", "8", "R", " " },
			{ "服务协议", "1", "", "" }, };

	private LSHead head = new LSHead();
	private LSBody body = new LSBody();

	public LSHead getHead() {
		return head;
	}

	public void setHead(LSHead head) {
		this.head = head;
	}

	public LSBody getBody() {
		return body;
	}

	public void setBody(LSBody body) {
		this.body = body;
	}

	@Override
	public String getType() {
		return "my/ls";
	}

	/**
	 * @param config
	 * @return 编码后的报文
	 */
	@Override
	public byte[] getBytes(Config config) throws Exception {
		// Encoding also overwrites the body length field in the head.
		return ContentLSCodec.getInstance().encode(this, config);
	}

}
