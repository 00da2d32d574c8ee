/*
 * Holds a parsed or built TSop package as message content; serialization goes through TSopApi, so
 * a null package yields an empty byte array.
 */
package com.solvetec.gcl.content.ctsop;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ctsop.api.TSopApi;
import com.solvetec.gcl.content.ctsop.pack.TSopPackage;
import com.solvetec.platform.Config;

public class ContentTSop extends Content{
	
	TSopPackage tSopPackage;

	public TSopPackage getTSopPackage() {
		return tSopPackage;
	}

	public void setTSopPackage(TSopPackage tSopPackage) {
		this.tSopPackage = tSopPackage;
	}

	@Override
	public byte[] getBytes(Config cfg) throws Exception {
		// Wraps the held package in a fresh TSopApi each call; the Config is not consulted.
		return TSopApi.getInstance(tSopPackage).toBytes();
	}

	@Override
	public String getType() {
		return "my/tsop";
	}
}
