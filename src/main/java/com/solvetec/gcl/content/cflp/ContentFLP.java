/*
 * Holds one FLP message as a head map and a body map, plus the raw bytes it was decoded from;
 * serializing goes through the shared ContentFLPCodec instance.
 */
package com.solvetec.gcl.content.cflp;

import com.solvetec.gcl.content.Content;
import com.solvetec.platform.Config;

public class ContentFLP extends Content {
	private FLPHead head = new FLPHead();
	private FLPBody body = new FLPBody();
	/**
	 * Raw input kept by decode; encoding rebuilds bytes from head and body and does not read it.
	 */
	private byte[] flpByte;

	public FLPHead getHead() {
		return head;
	}

	public void setHead(FLPHead head) {
		this.head = head;
	}

	public FLPBody getBody() {
		return body;
	}

	public void setBody(FLPBody body) {
		this.body = body;
	}

	@Override
	public String getType()  {
		return "my/flp";
	}
	public String getHeadVal(String key)throws Exception{
		return getHead().getVal(key);
	}
	public String getBodyVal(String key)throws Exception{
		return getBody().getVal(key);
	}
	@Override
	public byte[] getBytes(Config cfg) throws Exception {
		return ContentFLPCodec.getInstance().encode(this, cfg);
	}

	public byte[] getFlpByte() {
		return flpByte;
	}

	public void setFlpByte(byte[] flpByte) {
		this.flpByte = flpByte;
	}
}
