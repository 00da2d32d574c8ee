/*
 * Decodes a fixed XML message into a ContentXml with ContentXmlCodec and prints it. It then
 * converts that message to a ContentMap with XML2Jason2 and prints the map's values. Finally it
 * converts the map back to a ContentXml with Jason2XML2. Together these steps run the message
 * through XML, then map, then XML again.
 */
package com.solvetec.gcl.content.jxfbx.test;

import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.converter.Jason2XML2;
import com.solvetec.gcl.content.converter.XML2Jason2;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.gcl.content.cxml.ContentXmlCodec;
import com.solvetec.platform.Config;

public class Test {

	
	public static void main(String[] args) throws Exception{
		
		String msg="<?xml version=\"1.0\" encoding=\"GBK\"?><Message><Head><ChannelId>ets</ChannelId><Confirm>1</Confirm><_locale>zh_CN</_locale><AuthMedium>P</AuthMedium><LoginType>S</LoginType><IBSTrsTimestamp>2014-05-29 09:24:28 531</IBSTrsTimestamp><_ChannelTransCode>echannel.AccountingInterface</_ChannelTransCode><_TransactionId>921007</_TransactionId><CifType>2</CifType><AccessIP>10.0.119.27</AccessIP></Head><Body><DebitVouProFlag>0</DebitVouProFlag><I1BKTZXX>1</I1BKTZXX><CreditVoucherType>233</CreditVoucherType><_TransDeptId>18711</_TransDeptId><DigestCode>888</DigestCode><CreditAcNo>12345654321</CreditAcNo><CreditVoucherNo>8003000000000006</CreditVoucherNo><DebitCheckPayFlag>1</DebitCheckPayFlag><DebitProperties>1</DebitProperties><I1BKDZFG>2</I1BKDZFG><RowAcNo>1</RowAcNo><I1BKTRSR>1</I1BKTRSR><List><Map><RowAttribute>NYYY40</RowAttribute><AcSubjectCurrency>01</AcSubjectCurrency><RowAcmout>60.0</RowAcmout><RowCRFlag>0</RowCRFlag><RowDigestValue>MOBILEBANK_CHARGE</RowDigestValue><RowNo>002</RowNo><RowCurrency>01</RowCurrency><RowDigestCode>888</RowDigestCode><RowDCFlag>C</RowDCFlag><RowAcNo>12345654321</RowAcNo><RowCTFlag>1</RowCTFlag><TransTarget>Z001</TransTarget><RowProperties>3</RowProperties></Map></List><List><RowAttribute>NYYY50</RowAttribute><AcSubjectCurrency>01</AcSubjectCurrency><RowAcmout>60.0</RowAcmout><RowCRFlag>0</RowCRFlag><RowDigestValue>MOBILEBANK_CHARGE</RowDigestValue><RowNo>002</RowNo><RowCurrency>01</RowCurrency><RowDigestCode>888</RowDigestCode><RowDCFlag>C</RowDCFlag><RowAcNo>12345654321</RowAcNo><RowCTFlag>1</RowCTFlag><TransTarget>Z001</TransTarget><RowProperties>3</RowProperties></List></Body></Message>";
		
		// Every character in msg is ASCII, so getBytes with the platform default charset yields
		// the same bytes as GBK, the encoding named in the declaration. The cast requires the
		// result's content to be a ContentXml.
		ContentXml xml = (ContentXml)
		ContentXmlCodec.getInstance().decode(msg.getBytes(), new Config())
		.content;
		System.out.println(xml.getRoot().asXML());
		
		XML2Jason2 x2j = new XML2Jason2();
		// The map is built from the whole decoded document, including both List elements of the
		// Body.
		ContentMap map = (ContentMap)x2j.convert(xml);
		System.out.println(map.getValues());
		// The constructor is given the name of msg's root element, Message.
		Jason2XML2 j2x = new Jason2XML2("Message");
		ContentXml cxml = (ContentXml)j2x.convert(map);
		
	}
	
}
