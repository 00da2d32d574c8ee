package com.solvetec.gcl.content.cflp;

import com.solvetec.gcl.content.Content;
import com.solvetec.platform.Config;

public class ContentFLPValidate {
	static final ContentFLPValidate inst = new ContentFLPValidate();

	public static ContentFLPValidate getInstance() {
		return inst;
	}
	/**
	 * Body rules depend on the transaction code and optional bank code from the head, looked up
	 * the same way as in the codec.
	 */
	public void ValidateContent(Content content, Config cfg) throws Exception {
		FLPHead head=((ContentFLP)content).getHead();
		FLPBody body=((ContentFLP)content).getBody();

		FLPAttsEntity t1 = (FLPAttsEntity)FLPPackageHead.attsMap.get("TRANNUM");
		FLPAttsEntity t2 = (FLPAttsEntity) FLPPackageHead.attsMap.get("BANKCODE");
		String tranCode = head.getVal(t1.getValue());
		String bankJgm = null;
		if (t2 != null)	
			bankJgm = head.getVal(t2.getValue());
		
		FLPPackageBody.validateBody(body, tranCode,bankJgm);
	}
}
