/*
 * Stand-in for the maker's platform library (com.solvetec.platform), which is not available.
 * Fill lengths are counted in bytes of the default charset.
 */
package com.solvetec.platform.pubfunc;

import java.util.concurrent.atomic.AtomicLong;

public class Tools
{
	private static final AtomicLong SEQ = new AtomicLong();

	public static String LeftFill(String v, int len, String fill)
	{
		StringBuilder sb = new StringBuilder();
		for (int n = v.getBytes().length; n < len; n += fill.getBytes().length)
			sb.append(fill);
		return sb.append(v).toString();
	}

	public static String leftFill(String v, int len, String fill)
	{
		return LeftFill(v, len, fill);
	}

	public static String rigntFill(String v, int len, String fill)
	{
		StringBuilder sb = new StringBuilder(v);
		for (int n = v.getBytes().length; n < len; n += fill.getBytes().length)
			sb.append(fill);
		return sb.toString();
	}

	public static String rightFill(String v, int len, String fill)
	{
		return rigntFill(v, len, fill);
	}

	/** A unique trace id for thread names. */
	public static String getOnlyPK()
	{
		return System.currentTimeMillis() + "" + SEQ.incrementAndGet();
	}

	public static byte[] String2Hexbyte(String hex)
	{
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	public static String byteArrayToHexString(byte[] b)
	{
		return com.solvetec.platform.utils.Util.hex(b);
	}

	public static byte[] int2byte(int v)
	{
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	public static int byte2int(byte[] b)
	{
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	public static byte[] short2byte(int v)
	{
		return new byte[] { (byte) (v >>> 8), (byte) v };
	}
}
