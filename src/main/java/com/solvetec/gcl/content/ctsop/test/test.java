/*
 * Small console checks: main prints one byte masked to 0–255 and then as signed. test builds a
 * buffer whose first headlength bytes hold the total length, most significant byte first, followed
 * by a fixed body.
 */
package com.solvetec.gcl.content.ctsop.test;

import com.solvetec.platform.logback.LogCvt;
import com.solvetec.platform.pubfunc.Tools;

public class test {

	public static void main(String[] args) throws Exception{
		byte[] by = Tools.String2Hexbyte("8f");
		byte b = by[0];
		System.out.println(b & 0xff);
		System.out.println(b);

	}
	public static void test(int headlength){
		byte[] tSopBy = "12345678".getBytes();
		LogCvt.debug("Content============="+new String(tSopBy));
		int iLen = tSopBy.length;
	    	byte[] byContent = new byte[headlength + iLen];
	    	// The prefix counts itself too: headlength 2 with the 8-byte body gives 10, and the
	    	// loop then stores 0x00 in byte 0 and 0x0A in byte 1.
	    	iLen = headlength + iLen;
	    	for( int i=0; i<headlength; i++ )  {
	    		byContent[headlength-i-1] = (byte)(iLen>>>(i*8)&0xff);
	    	}
	    	System.out.println(new String(byContent));
	    	System.arraycopy(tSopBy, 0, byContent, headlength, tSopBy.length);
		System.out.println(new String(byContent));
	}
}
