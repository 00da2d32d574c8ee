/*
 * Servlet that, during init, reads a destination named "to" from its config and wraps a fixed XML
 * message in a ContentHxml with a head value. It then sends that content as a request through
 * GCL.getSC(). The request and stop handlers are empty, so this class does nothing with incoming
 * requests or replies.
 */
package com.solvetec.gcl.content.jxfbx.test;

import com.solvetec.gcl.GCLLocal.GCL;
import com.solvetec.gcl.GCLServlet;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.content.jxfbx.ContentHxml;
import com.solvetec.gcl.content.jxfbx.HxmlBody;
import com.solvetec.gcl.content.jxfbx.HxmlHead;

public class MasterServlet extends GCLServlet{

	/**
	 * Destination set in procInit; it stays null until init runs.
	 */
	String to;
	
	@Override
	public void procInit() {
		// This read happens before the try, so an exception thrown here is not caught by the
		// handler below.
		to = getConfig().gets("to");
		try {
			
			// The XML declaration names GBK, and the Body holds two List elements. The first List
			// wraps its fields in a Map, while the second holds the same kind of fields directly.
			String msg="<?xml version=\"1.0\" encoding=\"GBK\"?><Message><Head><ChannelId>ets</ChannelId><Confirm>1</Confirm><_locale>zh_CN</_locale><AuthMedium>P</AuthMedium><LoginType>S</LoginType><IBSTrsTimestamp>2014-05-29 09:24:28 531</IBSTrsTimestamp><_ChannelTransCode>echannel.AccountingInterface</_ChannelTransCode><_TransactionId>921007</_TransactionId><CifType>2</CifType><AccessIP>10.0.119.27</AccessIP></Head><Body><DebitVouProFlag>0</DebitVouProFlag><I1BKTZXX>1</I1BKTZXX><CreditVoucherType>233</CreditVoucherType><_TransDeptId>18711</_TransDeptId><DigestCode>888</DigestCode><CreditAcNo>12345654321</CreditAcNo><CreditVoucherNo>8003000000000006</CreditVoucherNo><DebitCheckPayFlag>1</DebitCheckPayFlag><DebitProperties>1</DebitProperties><I1BKDZFG>2</I1BKDZFG><RowAcNo>1</RowAcNo><I1BKTRSR>1</I1BKTRSR><List><Map><RowAttribute>NYYY40</RowAttribute><AcSubjectCurrency>01</AcSubjectCurrency><RowAcmout>60.0</RowAcmout><RowCRFlag>0</RowCRFlag><RowDigestValue>MOBILEBANK_CHARGE</RowDigestValue><RowNo>002</RowNo><RowCurrency>01</RowCurrency><RowDigestCode>888</RowDigestCode><RowDCFlag>C</RowDCFlag><RowAcNo>12345654321</RowAcNo><RowCTFlag>1</RowCTFlag><TransTarget>Z001</TransTarget><RowProperties>3</RowProperties></Map></List><List><RowAttribute>NYYY50</RowAttribute><AcSubjectCurrency>01</AcSubjectCurrency><RowAcmout>60.0</RowAcmout><RowCRFlag>0</RowCRFlag><RowDigestValue>MOBILEBANK_CHARGE</RowDigestValue><RowNo>002</RowNo><RowCurrency>01</RowCurrency><RowDigestCode>888</RowDigestCode><RowDCFlag>C</RowDCFlag><RowAcNo>12345654321</RowAcNo><RowCTFlag>1</RowCTFlag><TransTarget>Z001</TransTarget><RowProperties>3</RowProperties></List></Body></Message>";
			
			
			ContentHxml cxml = new ContentHxml();
			HxmlHead head = new HxmlHead();
			head.setVal("Head", "06921007");
			cxml.setHead(head);
			
			HxmlBody body = new HxmlBody();
			// The body is parsed with this servlet's own config, not a separately built one.
			body.setBodyxml(msg, getConfig());
			cxml.setBody(body);
			
			
			// The message is sent once per init. Any failure while building or sending is printed,
			// and procInit still returns normally.
			GCL.getSC().sendRequest("", to, cxml);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void procRequest(Request request, Response response) {
		
	}

	@Override
	public void procStop() {
		
	}

}
