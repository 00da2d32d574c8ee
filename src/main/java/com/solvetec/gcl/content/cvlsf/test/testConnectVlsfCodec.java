/*
 * Builds a sample message as text lines, with header fields and then a "content:" section of
 * key-value pairs. It decodes the message with ContentVlsfCodec and prints the decoded content.
 * Any failure is printed as a stack trace.
 */
package com.solvetec.gcl.content.cvlsf.test;

import com.solvetec.gcl.content.cvlsf.ContentVlsf;
import com.solvetec.gcl.content.cvlsf.ContentVlsfCodec;
import com.solvetec.platform.Config;

/**
 * 	名称：testConnectVlsfCodec.java
 *	描述：ContentVlsfCodec解包测试
 *	类型：JAVA
 */
public class testConnectVlsfCodec {
	
	public static void main(String[] args) {	
		String encodestr = "signMethod RSA\nsign UMxhtdHtUnW7b987B51tBl7VC5OBIvRQVkEmG31loOCE1lRH9HVP9CO2vaHuzozpBc7gd3aW3Px5KBJFg2YPVmxw4Hau2xkf9THICtN6xzL2fFPZXjltg4+WGP9o+rDNXPix1ODgADAYC25rZPz6LmoMLygeD3tUWeIULEnEPzk=\nfrom 1123513726276974<张三名下账号622897000000000000>\nto 10201<账单平台>\ntype request\nid 2012081630000023\ncontentType keyvalue\nkeepliver null\ncontentCharset GBK\ncontent:\n充值金额: 100.00\n运营商: 移动\n手机号: 13800000000\n命令: 话费充值/查询费率\n";
		
		
		// getBytes() with no argument uses the JVM's default charset, so the bytes the decoder
		// sees depend on the platform.
		byte[] bodybuff = encodestr.getBytes();
		ContentVlsfCodec vlsfCodec = new ContentVlsfCodec();
		
		try {
			ContentVlsf contentVlsf = (ContentVlsf) vlsfCodec.decode(bodybuff, new Config()).content;
			System.out.println(contentVlsf.toString(new Config()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
