/*
 * Frames ContentMap messages for a TCP link as a 4-byte ASCII decimal length followed by the body.
 * encode prefixes the map's encoded bytes with the zero-padded length. decode reads that length,
 * then turns the body into name/value lines in the configured charset. Until a whole frame is
 * available, decode returns null and leaves the buffer position where it was.
 */
package com.solvetec.gcl.cifservice.sp;

import com.solvetec.gcl.cifservice.common.DecodeException;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.platform.Config;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class CodecSP1 {
	/**
	 * 字符编码
	 * */
	private String charset; 
	public CodecSP1(String charset) { this.charset = charset; }
	
	/**
	 * 消息字段配置
	 * */
	private static Config fields = (new Config())
	.set("mobile", "s")
	.set("mobiletype", "i")
	.set("resppk", "s")
	.set("msg_fmt", "i")
	.set("sendtime", "s")
	.set("content", "s")
	.set("stat", "i")
	.set("errmsg", "s")
	.set("count", "i");

	/**
	 * 解码字节流
	 * */
	public ContentMap decode(ByteBuffer in) throws DecodeException {
		int len = readLen(in);
		if (len < 0) {
			return null;
		}
		
		ContentMap msg = decodeFields(len, in);

		return msg;
	}
	/**
	 * 编码消息
	 * */
	public byte[] encode(ContentMap msg) {
		byte[] ba = msg.encode((new Config()).set("charset", charset));
		ByteBuffer bb = ByteBuffer.allocate(4 + ba.length);
		addLen(bb, ba.length);
		bb.put(ba);
		return bb.array();
	}
	
	/**
	 * 读取消息长度，数据不足时返回-1
	 * */
	private int readLen(ByteBuffer in) {
		if (in.remaining() < 4) {
			return -1;
		}

		int total_length = 0;
		byte[] ba = new byte[4];
		in.get(ba, 0, 4);
		total_length = Integer.parseInt(new String(ba));

		if (in.remaining() < total_length) {
			// Steps back over the 4 header bytes so that a later call re-reads the same header
			// once more data has arrived.
			in.position(in.position() - 4);
			return -1;
		}

		return total_length;
	}
	
	private void addLen(ByteBuffer bb, int size) {
		String s = Integer.toString(size);

		// Zero-pads to 4 digits, e.g. 17 becomes "0017"; the header holds bodies up to 9999 bytes.
		while(s.length() < 4) {
			s = '0' + s;
		}

		bb.put(s.getBytes());
	}
	
	/**
	 * 把指定长度的in内容解码成ContentMap
	 * */
	private ContentMap decodeFields(int len, ByteBuffer in) throws DecodeException {
		ContentMap msg = new ContentMap();
		byte[] ba = new byte[len];
		in.get(ba, 0, len);
		String s = new String(ba, Charset.forName(charset)); 
		
		// The body is lines of "name value" split at the first space, e.g. "stat 0" gives name
		// stat and value "0"; CR is stripped and the first empty line ends parsing.
		String[] ss = s.replaceAll("\r", "").split("\n");
		
		for (int i = 0; i < ss.length; ++i) {
			if (ss[i].equals("")) {
				break;
			}
			
			String[] hv = ss[i].split(" ", 2);
			String h = hv[0];
			String v = hv[1];
			
			String type = fields.gets(h);
			if (type == "i") { 
				msg.set(h, v);
			} else {
				msg.set(h, v);
			}
		}
		
		return msg;
	}
}
