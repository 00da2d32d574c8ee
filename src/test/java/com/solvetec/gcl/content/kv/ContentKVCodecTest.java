package com.solvetec.gcl.content.kv;

import static org.junit.Assert.assertEquals;

import com.solvetec.platform.Config;

import java.util.HashMap;

import org.junit.Test;

public class ContentKVCodecTest {

	@Test
	public void decodeGivesHeadAndBodyAndTableFiltersBody() throws Exception {
		String frame = "0000signMethod MD5\nsign \nfrom 1001\nto 2002\ntype request\nid 20240101000001\n"
				+ "contentType keyvalue\nkeepliver close\ncontentCharset GBK\ncontent:\n"
				+ "命令: 话费充值/查询费率\n运营商: 移动\n手机号: 13800000000\n备注: x\n";
		ContentKV kv = (ContentKV) ContentKVCodec.getInstance().decode(frame.getBytes("GBK"), new Config().set("charset", "GBK")).content;
		assertEquals("", kv.getHeadVal("sign"));
		assertEquals("1001", kv.getHeadVal("from"));
		assertEquals("GBK", kv.getHeadVal("contentCharset"));
		assertEquals("移动", kv.getBodyVal("运营商"));
		assertEquals(4, kv.getBody().getAll().size());

		new ExampleCommonFields();
		HashMap<String, Object> req = ExampleCommonFields.getMap(kv.getBody().getAll(), "body", "命令", "req");
		assertEquals(3, req.size());
		assertEquals("13800000000", req.get("手机号"));
	}
}
