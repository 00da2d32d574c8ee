/*
 * Round-trips a map through decode and encode with configured separators, then checks the default
 * byte form.
 */
package com.solvetec.gcl.content.cmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solvetec.platform.Config;

import org.junit.Test;

public class ContentMapTest {

	@Test
	public void separatorsSAndE() throws Exception {
		// s sits between key and value and e ends each pair, as in "a=中文;b=2;".
		Config cfg = new Config().set("charset", "GBK").set("s", "=").set("e", ";");
		byte[] frame = "a=中文;b=2;".getBytes("GBK");
		ContentMap m = new ContentMap().decode(frame, cfg);
		assertEquals("中文", m.gets("a"));
		assertEquals("2", m.gets("b"));
		assertArrayEquals(frame, m.encode(cfg));
		// With no separators set, each entry is written as key, space, value and newline.
		assertArrayEquals("a 中文\nb 2\n".getBytes(), m.getBytes(new Config()));
	}
}
