/*
 * Stand-in for the maker's platform library (com.solvetec.platform), which is not available.
 */
package com.solvetec.platform.utils;

public class TraceByte
{
	/** A hex dump for logs: 16 bytes a line, offset, hex and printable text. */
	public static String toLogStr(String title, byte[] data)
	{
		StringBuilder sb = new StringBuilder(title).append(" [").append(data.length).append(" bytes]");
		for (int i = 0; i < data.length; i += 16)
		{
			StringBuilder text = new StringBuilder();
			sb.append(String.format("%n%06x  ", i));
			for (int j = i; j < i + 16; j++)
			{
				if (j < data.length)
				{
					sb.append(Util.hex(data[j])).append(' ');
					text.append(data[j] >= 0x20 && data[j] < 0x7f ? (char) data[j] : '.');
				}
				else
					sb.append("   ");
			}
			sb.append(' ').append(text);
		}
		return sb.toString();
	}
}
