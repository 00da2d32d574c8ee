/*
 * Answers each incoming ContentHfbx request with a fixed reply chosen by the request's JYM header
 * value. procRequest reads that value, calls the matching down method, appends its XML body to the
 * request's own rendered header, decodes the combined text back into a ContentHfbx and sets it as
 * the response content. The down methods share no state, and each returns a constant ebank
 * document whose RespCode is 0. Some add flat fields after RespMsg; down0762, down3011 and
 * down0761 add a result set of two RECORD elements. init, isBusy and stop do nothing.
 */
package com.solvetec.gcl.cifservice.http.test;

import com.solvetec.gcl.GCLService;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.gcl.content.chfbx.ContentHfbx;
import com.solvetec.gcl.content.chfbx.ContentHfbxCodec;
import com.solvetec.platform.Config;

public class HttpTestService1 extends GCLService {
	String from, to;

	/**
	 * No setup is needed, because every reply is built inside procRequest from constants.
	 */
	@Override
	public void init() {
	}

	@Override
	public void isBusy() {
	}

	@Override
	public void procRequest(Request request, Response response)
			throws ServiceException {
		// The cast sits outside the try, so content that is not a ContentHfbx throws
		// ClassCastException out of procRequest instead of being printed.
		ContentHfbx hx = (ContentHfbx) request.getContent();
		ContentHfbx hb = null;
		try {
			// trim strips surrounding spaces, so a padded header value such as "3430  " still
			// matches the literal "3430"; the comparisons are exact and case-sensitive.
			String jym = hx.getHeadVal("JYM").trim();
			System.err.println("===交易码:" + jym);
			String msg = "";
			// The header is rendered once with a fresh Config and used as the prefix of every
			// reply, so the response starts with the same header text the request carried.
			String head = hx.getHead().toString(new Config());
			// The branches are separate ifs, not else-ifs; because jym can equal at most one
			// literal, at most one assignment runs, and when nothing matches msg stays the empty
			// string.
			if ("3430".equals(jym)) {
				msg = head + this.down3430();
			}
			if ("3431".equals(jym)) {
				msg = head + this.down3431();
			}
			if ("3434".equals(jym)) {
				msg = head + this.down3434();
			}
			if ("3432".equals(jym)) {
				msg = head + this.down3432();
			}
			if ("gwht0631".equals(jym)) {
				msg = head + this.down0631();
			}
			if ("gwht0762".equals(jym)) {
				msg = head + this.down0762();
			}
			if ("gwht0763".equals(jym)) {
				msg = head + this.down0763();
			}
			if ("gwcc3004".equals(jym)) {
				msg = head + this.down3004();
			}
			if ("gwcc3005".equals(jym)) {
				msg = head + this.down3005();
			}
			if ("gwht0861".equals(jym)) {
				msg = head + this.down0861();
			}
			if ("gwht0862".equals(jym)) {
				msg = head + this.down0862();
			}
			if ("gwht752014".equals(jym)) {
				msg = head + this.down752014();
			}
			if ("gwcc3011".equals(jym)) {
				msg = head + this.down3011();
			}
			if ("gwcc5802".equals(jym)) {
				msg = head + this.down5802();
			}
			if ("gwmd3001".equals(jym)) {
				msg = head + this.down3001();
			}
			if ("gwmd2002".equals(jym)) {
				msg = head + this.down2002();
			}
			if ("gwht0761".equals(jym)) {
				msg = head + this.down0761();
			}
			if ("gwht1000".equals(jym)) {
			}
			if ("gwht1003".equals(jym)) {
				msg = head + this.down1003();
			}
			if ("gwht3240".equals(jym)) {
				msg = head + this.down3240();
			}
			if ("gwht0864".equals(jym)) {
				msg = head + this.down0864();
			}

			// The header text plus XML goes back through the same codec to build the reply object;
			// getBytes uses the platform default charset.
			hb = (ContentHfbx) ContentHfbxCodec.getInstance().decode(
					msg.getBytes(), new Config()).content;
		} catch (Exception ex) {
			// If anything in the try fails, the error is only printed; hb keeps its null initial
			// value, and that null becomes the response content.
			ex.printStackTrace();
		}
		response.setContent(hb);

	}

	/**
	 * Returns only the RespCode and RespMsg pair; down3431, down3432, down0763, down2002, down0864
	 * and down3240 return exactly the same body.
	 */
	public String down3430() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<ebank>"
				+ "<RespCode>0</RespCode>"
				+ "<RespMsg>交易成功</RespMsg>"
				+ "</ebank>";
		return xml;
	}

	public String down3431() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<ebank>"
				+ "<RespCode>0</RespCode>"
				+ "<RespMsg>交易成功</RespMsg>"
				+ "</ebank>";
		return xml;
	}

	/**
	 * Appends six O1-prefixed fields after RespMsg, as two groups that each end in KM, ZH and NM,
	 * with no nesting.
	 */
	public String down3434() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<ebank>"
				+ "<RespCode>0</RespCode>"
				+ "<RespMsg>交易成功</RespMsg>"
				+ "<O1JFKM>05162</O1JFKM>"
				+ "<O1JFZH>6228590101006474343</O1JFZH>"
				+ "<O1JFNM>手机银行科目</O1JFNM>"
				+ "<O1DFKM>20145</O1DFKM>"
				+ "<O1DFZH>6222022002005408293</O1DFZH>"
				+ "<O1DFNM>内部科目</O1DFNM>" + "</ebank>";
		return xml;
	}

	/**
	 * Appends flat fields after RespMsg with no nesting, five of them here; down3004, down3005,
	 * down0861, down5802, down0862, down3001 and down1003 have the same shape with different
	 * fields.
	 */
	public String down0631() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<ebank>"
				+ "<RespCode>0</RespCode>"
				+ "<RespMsg>交易成功</RespMsg>"
				+ "<accountNo>6228590101006474343</accountNo>"
				+ "<customerName>李四</customerName>"
				+ "<balance>88888888</balance>" + "<state>0</state>"
				+ "<openDate>20101102</openDate>" + "</ebank>";
		return xml;
	}

	public String down3432() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<ebank>"
				+ "<RespCode>0</RespCode>" + "<RespMsg>交易成功</RespMsg>" + "</ebank>";
		return xml;
	}

	/**
	 * After two top-level O1 fields comes a gw0762ResultSet of two RECORD elements, each carrying
	 * the same eight O2 element names in the same order with different values.
	 */
	public String down0762() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<ebank>"
				+ "<RespCode>0</RespCode>"
				+ "<RespMsg>交易成功</RespMsg>"
				+ "<O1SVAC>6228670101666666666</O1SVAC>"
				+ "<O1INCN>李四</O1INCN>"
				+

				"<gw0762ResultSet>"

				+ "<RECORD><O2TRAM>260.15</O2TRAM>"
				+ "<O2SMCD>ABC</O2SMCD>"
				+ "<O2ACBL>3645953.5</O2ACBL>"
				+ "<O2AMCD>0</O2AMCD>"
				+ "<O2CATR>1</O2CATR>"
				+ "<O2CHAN>08F</O2CHAN>"
				+ "<O2ORDT>20110711</O2ORDT>"
				+ "<O2ERTM>123515</O2ERTM>"
				+ "</RECORD>"

				+ "<RECORD><O2TRAM>314.25</O2TRAM>"
				+ "<O2SMCD>ABC</O2SMCD>"
				+ "<O2ACBL>358447.5</O2ACBL>"
				+ "<O2AMCD>0</O2AMCD>"
				+ "<O2CATR>1</O2CATR>"
				+ "<O2CHAN>08F</O2CHAN>"
				+ "<O2ORDT>20110717</O2ORDT>"
				+ "<O2ERTM>192051</O2ERTM>" + "</RECORD>" + "</gw0762ResultSet>"
				+

				"</ebank>";

		return xml;
	}

	public String down0763() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<ebank>"
				+ "<RespCode>0</RespCode>" + "<RespMsg>交易成功</RespMsg>" + "</ebank>";
		return xml;
	}

	public String down3004() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<ebank>"
				+ "<RespCode>0</RespCode>" + "<RespMsg>交易成功</RespMsg>"
				+ "<CARDNO>6222123412341234123</CARDNO>"
				+ "<AVLIMT>1000.0</AVLIMT>" + "<CASHAVBILE>900.0</CASHAVBILE>"
				+ "<CUSTID>440402199909099022</CUSTID>" + "</ebank>";
		return xml;
	}

	public String down3005() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<ebank>"
				+ "<RespCode>0</RespCode>" + "<RespMsg>交易成功</RespMsg>"
				+ "<TRAN_YM>201107</TRAN_YM>" + "<AMOUNT>1000.0</AMOUNT>"
				+ "<MINPAY>900.0</MINPAY>" + "</ebank>";
		return xml;
	}

	public String down0861() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<ebank>"
				+ "<RespCode>0</RespCode>" + "<RespMsg>交易成功</RespMsg>"
				+ "<O1ZHYE>28547.32</O1ZHYE>" + "<O1KYYE>18541.25</O1KYYE>"
				+ "</ebank>";
		return xml;
	}

	/**
	 * The gw3011ResultSet holds two RECORD elements, each with the same four fields in the same
	 * order: AMOUNT, DESLINE1, PUR_TIME and TRANNO.
	 */
	public String down3011() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<ebank>"
				+ "<RespCode>0</RespCode>"
				+ "<RespMsg>交易成功</RespMsg>"
				+

				"<gw3011ResultSet>"

				+ "<RECORD>"
				+ "<AMOUNT>10.2</AMOUNT>"
				+ "<DESLINE1>test1</DESLINE1>"
				+ "<PUR_TIME>20110720</PUR_TIME>"
				+ "<TRANNO>20110721000001</TRANNO>" + "</RECORD>"

				+ "<RECORD>" + "<AMOUNT>20.2</AMOUNT>"
				+ "<DESLINE1>test2</DESLINE1>"
				+ "<PUR_TIME>20110721</PUR_TIME>"
				+ "<TRANNO>20110721000002</TRANNO>" + "</RECORD>"

				+ "</gw3011ResultSet>" +

				"</ebank>";
		return xml;
	}

	public String down5802() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<ebank>"
				+ "<RespCode>0</RespCode>" + "<RespMsg>交易成功</RespMsg>"
				+ "<FEE>2</FEE>" + "</ebank>";
		return xml;
	}

	public String down0862() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<ebank>"
				+ "<RespCode>0</RespCode>" + "<RespMsg>交易成功</RespMsg>"
				+ "<ZFJH>2011072119201258411</ZFJH>" + "</ebank>";
		return xml;
	}

	/**
	 * RespCode is still 0 here, while ERRNUM and a single group of fields suffixed 1 (ERRCODE1,
	 * ERRNO1, ERRMSG1) follow BMSZFXH.
	 */
	public String down752014() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<ebank>"
				+ "<RespCode>0</RespCode>" + "<RespMsg>交易成功</RespMsg>"
				+ "<BMSZFXH>20110721192021457411</BMSZFXH>"
				+ "<ERRNUM>01</ERRNUM>" + "<ERRCODE1>3827</ERRCODE1>"
				+ "<ERRNO1>支付账户</ERRNO1>" + "<ERRMSG1>支付账户已冻结</ERRMSG1>" + "</ebank>";
		return xml;
	}

	public String down3001() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<ebank>"
				+ "<RespCode>0</RespCode>" + "<RespMsg>交易成功</RespMsg>"
				+ "<O1MGID>0000001</O1MGID>" + "<I1AGOC>1874001</I1AGOC>"
				+ "<YCYWZL>DC2DEFJ2MC2P102D</YCYWZL>"
				+ "<userName>王五</userName>" + "<queryFlowNo>2011072100001</queryFlowNo>"
				+ "<arrearsBalance>88.8</arrearsBalance>" + "<Rem>备用</Rem>"
				+ "</ebank>";
		return xml;
	}

	public String down2002() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<ebank>"
				+ "<RespCode>0</RespCode>" + "<RespMsg>交易成功</RespMsg>" + "</ebank>";
		return xml;
	}

	/**
	 * Two top-level O1 fields are followed by a gw0761ResultSet of two RECORD elements, each with
	 * the same six O2 fields in the same order, differing in sequence, balance, date and O2AUCD
	 * values.
	 */
	public String down0761() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<ebank>"
				+ "<RespCode>0</RespCode>"
				+ "<RespMsg>交易成功</RespMsg>"
				+ "<O1CUNO>6228670101666666666</O1CUNO>"
				+ "<O1CUNM>李四</O1CUNM>" +

				"<gw0761ResultSet>"
				+

				"<RECORD>"
				+ "<O2SBSQ>0001</O2SBSQ>"
				+ "<O2ACBL>1000.00</O2ACBL>"
				+ "<O2PERD>48</O2PERD>"
				+ "<O2MADT>20120101</O2MADT>"
				+ "<O2AUCD>0</O2AUCD>"
				+ "<O2INRT>0.01</O2INRT>"
				+ "</RECORD>"
				+

				"<RECORD>"
				+ "<O2SBSQ>0002</O2SBSQ>"
				+ "<O2ACBL>500.00</O2ACBL>"
				+ "<O2PERD>48</O2PERD>"
				+ "<O2MADT>20111001</O2MADT>"
				+ "<O2AUCD>3</O2AUCD>"
				+ "<O2INRT>0.01</O2INRT>"
				+ "</RECORD>"

				+ "</gw0761ResultSet>"

				+

				"</ebank>";
		return xml;
	}

	public String down1003() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<ebank>"
				+ "<RespCode>0</RespCode>" + "<RespMsg>交易成功</RespMsg>"
				+ "<O1ASIN>1.00</O1ASIN>" + "<O1SUAM>501.00</O1SUAM>"
				+ "</ebank>";
		return xml;
	}

	public String down0864() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<ebank>"
				+ "<RespCode>0</RespCode>" + "<RespMsg>交易成功</RespMsg>" + "</ebank>";
		return xml;
	}

	public String down3240() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<ebank>"
				+ "<RespCode>0</RespCode>" + "<RespMsg>交易成功</RespMsg>" + "</ebank>";
		return xml;
	}

	/**
	 * There is nothing to release, since the class opens no resources and keeps no per-request
	 * state.
	 */
	@Override
	public void stop() {
	}

}
