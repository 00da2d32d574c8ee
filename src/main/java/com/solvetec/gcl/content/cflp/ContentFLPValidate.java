/*
 * Checks an FLP message's body against the rules for its transaction: reads the transaction code
 * and, if attsMap has a BANKCODE entry, the bank code from the head as the codec does, then hands
 * both to FLPPackageBody.validateBody.
 */
package com.solvetec.gcl.content.cflp;

import com.solvetec.gcl.content.Content;
import com.solvetec.platform.Config;

public class ContentFLPValidate {
	static final ContentFLPValidate inst = new ContentFLPValidate();

	public static ContentFLPValidate getInstance() {
		return inst;
	}
	public void ValidateContent(Content content, Config cfg) throws Exception {
		FLPHead head=((ContentFLP)content).getHead();
		FLPBody body=((ContentFLP)content).getBody();

		FLPAttsEntity tranNumAtt = FLPPackageHead.attsMap.get("TRANNUM");
		FLPAttsEntity bankCodeAtt = FLPPackageHead.attsMap.get("BANKCODE");
		String tranCode = head.getVal(tranNumAtt.getValue());
		String bankJgm = null;
		if (bankCodeAtt != null)	
			bankJgm = head.getVal(bankCodeAtt.getValue());
		
		FLPPackageBody.validateBody(body, tranCode,bankJgm);
	}
}
