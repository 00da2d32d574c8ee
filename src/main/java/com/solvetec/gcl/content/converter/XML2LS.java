/*
 * Turns an XML message into a ContentLS whose head and body are both filled from one flat map of
 * top-level values. convert serializes the root, decodes it again as "my/xml" content, and maps
 * the result with XML2Jason. The resulting map goes to LSHead and LSBody. main builds a sample
 * message, converts it, and prints whether each head and body field matches its input value.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentDecoder;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.gcl.content.cls.ContentLS;
import com.solvetec.gcl.content.cls.LSBody;
import com.solvetec.gcl.content.cls.LSHead;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.platform.Config;
import com.solvetec.platform.pubfunc.Tools;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * 
 * <pre>
 * Comments: XML转换为本地内部报文 
 * </pre>
 * 
 * 
 */
public class XML2LS implements Convertor {

	@SuppressWarnings({ "unchecked" })
	@Override
	public Content convert(Content c) throws Exception {
		ContentXml xml = (ContentXml) c;
		// The mapping works on a document decoded from the root's XML text, not on the input
		// object itself.
		ContentMap jason = convertXML2Jason(xml.getRoot().asXML());
		HashMap<String, Object> values = jason.getValues();
		LSHead head = new LSHead();
		// Head and body receive the same values map, and the Results entry is replaced in that map
		// after the head has been given it.
		head.setValue(values);
		LSBody body = new LSBody();
		if (values.containsKey("Results")) {
			// A null Results becomes the empty string before Tools.LeftFill is applied with width
			// 6 and fill "0".
			String results = (values.get("Results") != null) ? values.get("Results").toString() : "";
			values.put("Results", Tools.LeftFill(results, 6, "0"));
		}
		body.setValues(values);
		ContentLS ls = new ContentLS();
		ls.setHead(head);
		ls.setBody(body);
		return ls;
	}

	private ContentMap convertXML2Jason(String xml) throws Exception {
		ContentXml contentXml = (ContentXml) ContentDecoder.decode("my/xml", ByteBuffer.wrap(xml.getBytes()), new Config());
		return (ContentMap) new XML2Jason().convert(contentXml);
	}

	public static void main(String[] args) throws Throwable {

		// The sample puts head and body fields side by side under one root; <保留/> is empty, and
		// the head check expects an empty string for it.
		String xml = "<ROOT>" + "<交易代码>990100</交易代码>" + "<保留/>" + "<加密卡ID>8888</加密卡ID>" + "<报文体长度>105</报文体长度>" + "<报文校验码>22222222</报文校验码>"
				+ "<报文类型>RQ</报文类型>" + "<文件传送标志>1</文件传送标志>" + "<服务协议>3</服务协议>" + "<服务名称>1111</服务名称>" + "<BrcName>示例机构测试网点</BrcName>"
				+ "<RESPCODE>1</RESPCODE>" + "<LIST_ACCT>Ivan18Haven19</LIST_ACCT>" + "<TellerType>06</TellerType>" + "<TranDate>2012-08-20</TranDate>" + "</ROOT>";
		ParseResult<? extends Content> result = new ContentXml().decode(xml.getBytes(), new Config());
		ContentXml xml2 = (ContentXml) result.content;
		System.out.println("  xml:" + xml + "\nxml2:" + xml2.getRoot().asXML());
		XML2LS ls2 = new XML2LS();
		ContentLS ls = (ContentLS) ls2.convert(xml2);

		LSHead head = ls.getHead();
		System.out.println("*****************head**********************");
		// Each line prints true when the converted field equals the value written into the sample.
		System.out.println("报文体长度:" + (head.getValue("报文体长度").equals("105")));
		System.out.println("交易代码:" + (head.getValue("交易代码").equals("990100")));
		System.out.println("报文类型:" + (head.getValue("报文类型").equals("RQ")));
		System.out.println("文件传送标志:" + (head.getValue("文件传送标志").equals("1")));
		System.out.println("加密卡ID:" + (head.getValue("加密卡ID").equals("8888")));
		System.out.println("报文校验码:" + (head.getValue("报文校验码").equals("22222222")));
		System.out.println("保留:" + (head.getValue("保留").equals("")));
		System.out.println("服务名称:" + (head.getValue("服务名称").equals("1111")));
		System.out.println("服务协议:" + (head.getValue("服务协议").equals("3")));

		System.out.println("*****************body**********************");
		LSBody body = ls.getBody();

		System.out.println("TranDate:" + (body.getValue("TranDate").equals("2012-08-20")));
		System.out.println("BrcName:" + (body.getValue("BrcName").equals("示例机构测试网点")));
		System.out.println("TellerType:" + (body.getValue("TellerType").equals("06")));
		// LIST_ACCT is read from the raw values map through toString, not through getValue.
		System.out.println("LIST_ACCT:" + (body.getValues().get("LIST_ACCT").toString().equals("Ivan18Haven19")));
		System.out.println("转换为    外部报文:" + body.toString());

	}
}
