package com.solvetec.gcl.cifservice.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import com.solvetec.platform.Config;

import org.junit.Test;

/**
 * Length-first framing: the frame CommonCodec writes, and the body it reads back from it.
 */
public class CommonCodecTest {

	static final byte[] BODY = new byte[300];

	/** Writes BODY framed by these settings, checks the codec reads BODY back, returns the length field. */
	static byte[] head(int dataType, int lenCode, int len, String mode) throws Exception {
		PackPropertyEntity p = new PackPropertyEntity();
		p.setDatatype(dataType);
		p.setFirst(true);
		p.setLen(len);
		p.setFill("0");
		p.setMode(mode);
		p.setConn("short mode");
		p.setLencode(lenCode);
		CommonCodec codec = new CommonCodec();
		codec.setPpEntity(p);
		byte[] frame = codec.wirteContent(BODY);
		assertEquals(len + BODY.length, frame.length);
		assertArrayEquals(BODY, codec.readContent(new DataInputStream(new ByteArrayInputStream(frame))));
		return Arrays.copyOf(frame, len);
	}

	@Test
	public void textLengthInRadix10And16() throws Exception {
		assertEquals("00000300", new String(head(10, 0, 8, "C"), "US-ASCII"));
		assertEquals("012c", new String(head(16, 0, 4, "C"), "US-ASCII"));
	}

	@Test
	public void binaryAndBcdLength() throws Exception {
		assertArrayEquals(new byte[] { 0, 0, 1, 0x2c }, head(10, 1, 4, "C"));
		assertArrayEquals(new byte[] { 1, 0x2c }, head(10, 3, 2, "C"));
		assertArrayEquals(new byte[] { 0, 3, 0 }, head(10, 2, 3, "C"));
	}

	@Test
	public void lengthPlusContentCountsTheLengthField() throws Exception {
		assertEquals("0304", new String(head(10, 0, 4, "L+C"), "US-ASCII"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void lengthWiderThanItsFieldIsRefused() throws Exception {
		head(10, 0, 2, "C");
	}

	/** Line framing up to the end tag: the next message on the stream stays, bytes stay in charsetin. */
	@Test
	public void textFramesFollowOnOneStream() throws Exception {
		PackPropertyEntity p = new PackPropertyEntity();
		p.setRdState(false);
		CommonCodec codec = new CommonCodec(new Config().set("charsetin", "GBK"));
		codec.setPpEntity(p);
		String m = "<Message>\r\n<A>银行</A>\r\n</Message>\r\n";
		DataInputStream in = new DataInputStream(new ByteArrayInputStream((m + m).getBytes("GBK")));
		byte[] one = "<Message><A>银行</A></Message>".getBytes("GBK");
		assertArrayEquals(one, codec.readContent(in));
		assertArrayEquals(one, codec.readContent(in));
	}
}
