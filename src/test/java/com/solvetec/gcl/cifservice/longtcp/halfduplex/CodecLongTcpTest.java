package com.solvetec.gcl.cifservice.longtcp.halfduplex;

import org.junit.Test;

/**
 * The 4-digit length header of CodecLongTcp.
 */
public class CodecLongTcpTest {

	@Test(expected = IllegalArgumentException.class)
	public void messageLongerThanTheHeaderCanStateIsRefused() {
		new CodecLongTcp().enCode("x".repeat(10000));
	}
}
