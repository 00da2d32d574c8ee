/*
 * On start-up, decodes one fixed message made of a fixed-width header followed by an XML body into
 * a ContentHfbx, then sends it through the inherited gcl from this service's own address to the
 * service named by the "to" config key. Request handling, busy checks and stopping do nothing.
 */
package com.solvetec.gcl.cifservice.http.test;

import com.solvetec.gcl.GCLService;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.gcl.content.chfbx.ContentHfbx;
import com.solvetec.gcl.content.chfbx.ContentHfbxCodec;
import com.solvetec.platform.Config;

public class HttpTestService extends GCLService {
	/**
	 * Sender and receiver addresses, filled in by init and read only there.
	 */
	String from, to;

	@Override
	public void init() {
		// addr and config are inherited, so they must already be set when init runs.
		from = addr;
		to = config.gets("to");

		// 测试交易

		String strTest = "";

		strTest = "0000000001013431      20110712145032               00000000                                                                                                    00Y040107998276            MOBILE                                <?xml version=\"1.0\" encoding=\"UTF-8\"?><ebank><MBNumber>13000000000</MBNumber><UserNum>1038102362</UserNum><CardType>640</CardType><PayAcctType01>1</PayAcctType01><PayAccount01>6228852028476689</PayAccount01><PayActName01>张三</PayActName01><PayActAlias01>私房钱</PayActAlias01><PayActJgm01>040401</PayActJgm01><PayAcctType02>2</PayAcctType02><PayAccount02>6228852066886689</PayAccount02><PayActName02>张三</PayActName02><PayActAlias02>工资卡</PayActAlias02><PayActJgm02>040401</PayActJgm02><I1CHAN>1</I1CHAN></ebank>";

		try {
			// The message is turned into bytes with the platform default charset and decoded with
			// an empty Config; any decode or send failure is only printed, and init still returns
			// normally.
			ContentHfbx hb = (ContentHfbx) ContentHfbxCodec.getInstance()
					.decode(strTest.getBytes(), new Config()).content;
			this.gcl.sendRequest(from, to, hb);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void isBusy() {
	}

	@Override
	public void procRequest(Request request, Response response)
			throws ServiceException {
	}

	@Override
	public void stop() {
	}

}
