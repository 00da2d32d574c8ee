/*
 * Checks the key-value codec. A frame starts with four characters, then head lines split on the
 * first space, a "content:" line, and body lines split on the first ": ". The decoded body then
 * goes through ExampleCommonFields.getMap, which filters it by the command field. Other tests
 * check that each ContentKV encodes its own text, and that a head value longer than the frame
 * sample makes toString1 throw.
 */
package com.solvetec.gcl.content.kv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.solvetec.platform.Config;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ContentKVCodecTest {

	@Test
	public void decodeGivesHeadAndBodyAndTableFiltersBody() throws Exception {
		String frame = "0000signMethod MD5\nsign \nfrom 1001\nto 2002\ntype request\nid 20240101000001\n"
				+ "contentType keyvalue\nkeepliver close\ncontentCharset GBK\ncontent:\n"
				+ "命令: 话费充值/查询费率\n运营商: 移动\n手机号: 13800000000\n备注: 时间: 10:30\n";
		ContentKV kv = (ContentKV) ContentKVCodec.getInstance().decode(frame.getBytes("GBK"), new Config().set("charset", "GBK")).content;
		// "sign " has nothing after the space, so its value is the empty string.
		assertEquals("", kv.getHeadVal("sign"));
		assertEquals("1001", kv.getHeadVal("from"));
		assertEquals("GBK", kv.getHeadVal("contentCharset"));
		assertEquals("移动", kv.getBodyVal("运营商"));
		// Only the first ": " splits the line, so the rest of the remark keeps its colon.
		assertEquals("时间: 10:30", kv.getBodyVal("备注"));
		assertEquals(4, kv.getBody().getAll().size());

		new ExampleCommonFields();
		// Filtered by the 命令 field as a request, the four body entries come down to three, and the
		// phone number is among them.
		HashMap<String, Object> req = ExampleCommonFields.getMap(kv.getBody().getAll(), "body", "命令", "req");
		assertEquals(3, req.size());
		assertEquals("13800000000", req.get("手机号"));
	}

	@Test
	public void tableFilterCoversFailedPaymentAndPrefixedRefundNotice() {
		new ExampleCommonFields();
		HashMap<String, Object> rsp = new HashMap<String, Object>(Map.of("回应", "支付/1请求支付", "操作结果", "1", "错误描述", "no"));
		// The failed-payment response keeps all three entries, so getMap returns a map equal to
		// its input.
		assertEquals(rsp, ExampleCommonFields.getMap(rsp, "body", "回应", "resp"));
		HashMap<String, Object> req = new HashMap<String, Object>(Map.of("命令", ": 账单/12支付已退款通知", "账单流水号", "1"));
		// The command value starts with ": " and is still matched, so both entries come back.
		assertEquals(req, ExampleCommonFields.getMap(req, "body", "命令", "req"));
	}

	@Test
	public void eachContentEncodesItsOwnText() throws Exception {
		ContentKV a = new ContentKV(), b = new ContentKV();
		a.setKV_STR("a");
		b.setKV_STR("b");
		// a still encodes "a" after b is given "b", so the text is held per instance.
		assertEquals("a", new String(a.getBytes(new Config())));
	}

	@Test
	public void overlongFixedHeadValueThrows() throws Exception {
		// id here has 15 digits, one more than the id in the decoded frame above.
		HashMap<String, Object> h = new HashMap<String, Object>(Map.of("signMethod", "MD5", "sign", "", "from", "1", "to", "2", "type",
				"request", "id", "202401010000012", "contentType", "keyvalue", "keepliver", "close", "contentCharset", "GBK"));
		assertThrows(NumberFormatException.class, () -> new KVHead(h).toString1(new Config()));
	}
}
