/*
 * Decodes a received buffer into a ContentKV and encodes one back to bytes, using the charset
 * named by the config key "charset" or else DEFAULT_CHARSET. Decoding skips the leading length
 * field, matches head lines to headFields by position, reads body lines as key-value pairs, and
 * reads a fixed-width foot only when a foot prefix is set. Encoding writes only the packet's
 * KV_STR.
 */
package com.solvetec.gcl.content.kv;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.platform.Config;

/**
 * KV内容包的编解码器
 */
public class ContentKVCodec extends ContentCodec {

	/**
	 * One instance is created at class load and returned by every getInstance call.
	 */
	static ContentKVCodec inst = new ContentKVCodec();

	public static ContentKVCodec getInstance() {
		return inst;
	}

	@Override
	public ParseResult<? extends Content> decode(byte[] buff, Config cfg)
			throws Exception {
		ParseResult<ContentKV> result = new ParseResult<ContentKV>();
		result.content = new ContentKV();
		// The whole buffer is always reported as consumed.
		result.nConsume = buff.length;
		int idx = 0;

		String recvstr = new String(buff, cfg.gets("charset", DEFAULT_CHARSET));

		// KV请求包，跳过头部长度域
		String pack = recvstr.substring(ContentKV.HEAD_LENGTH_);

		// 处理head
		String pack_head = pack.substring(0,
				pack.indexOf(ContentKV.perfix_body) - 1);
		// The head ends one character before "content:", and a buffer without that marker makes
		// the substring above throw. Line i then sets field i whatever key it carries, so fewer
		// than nine lines throw ArrayIndexOutOfBoundsException.
		String[] head_K_V = pack_head.split(ContentKV.separator_head_key);
		KVHead hd = new KVHead();
		String key = null;
		String[] line = null;
		String val = null;
		for (int i = 0; i < ContentKV.headFields.length; ++i) {
			String llcd = ContentKV.headFields[i][1];
			key = ContentKV.headFields[i][0];
			/** 头部对多取值的域特殊处理 **/
			if (llcd.indexOf("or") > -1) {
				String[] ty = llcd.split("or");
				String curType = key;
				for (int j = 0; j < ty.length; j++) {
					if (ty[j].equals(curType))
						break;
				}
			}
			// key value
			line = head_K_V[i].split(ContentKV.separator_head_field);
			// 有些head字段无数据可能为空null 但存在key 例如sign
			if (line.length == 2) {
				// Only a line that splits into exactly two parts gives a value: "from abc" sets
				// from to "abc". A bare "sign", or a value that holds a space, falls to the empty
				// string below.
				hd.setVal(key, new String(line[1].trim().getBytes(
						cfg.gets("charset", DEFAULT_CHARSET))));
			} else {
				hd.setVal(key, new String("".getBytes(cfg.gets("charset",
						DEFAULT_CHARSET))));
			}

		}

		result.content.setHead(hd);
		// 处理body
		pack = pack.substring(pack.indexOf(ContentKV.perfix_body)
				+ ContentKV.perfix_body.length() + 1);
		KVBody bd = new KVBody();
		// The substring above skips "content:" and the one character after it. A line splits at
		// its first ": ", so a value may hold ": "; a line without one is dropped.
		String[] str_body = pack.split(ContentKV.separator_body);
		for (int j = 0; j < str_body.length; j++) {
			line = str_body[j].split(ContentKV.separator_field, 2);
			if (line.length == 2) {
				// 键和值
				key = line[0].trim();
				val = line[1].trim();
				bd.setVal(key, val);
			}
		}
		result.content.setBody(bd);

		// perfix_foot is empty, so this block is skipped and the foot stays the empty KVFoot from
		// the ContentKV constructor.
		if (!ContentKV.perfix_foot.equals("")) {
			// 按照尾部域定义的长度进行处理
			byte[] arr_foot = pack.getBytes(cfg.gets("charset", DEFAULT_CHARSET));

			// 处理foot
			KVFoot ft = new KVFoot();
			idx = 0;
			for (int i = 0; i < ContentKV.footFields.length; ++i) {
				int curlen = Integer.parseInt(ContentKV.footFields[i][1]);
				byte[] b = new byte[curlen];
				System.arraycopy(arr_foot, idx, b, 0, curlen);
				ft.setVal(ContentKV.footFields[i][0],
						new String(b, cfg.gets("charset", DEFAULT_CHARSET)));
				idx += curlen;
			}
			result.content.setFoot(ft);
		}
		return result;
	}

	@Override
	public byte[] encode(Content content, Config cfg) throws Exception {
		byte[] buff = null;
		ContentKV ctt = (ContentKV) content;
		// A content that is not a ContentKV has already thrown ClassCastException at the cast
		// above.
		buff = ctt.getKV_STR().getBytes(
				cfg.gets("charset", DEFAULT_CHARSET));
		return buff;
	}
}
