package com.solvetec.gcl.cifservice.longtcp.halfduplex;

import java.nio.ByteBuffer;

public class CodecLongTcp
{
    /**
     * 解包
     * @param bf
     * @return
     */
    public String deCode(ByteBuffer bf) throws Exception
    {
    	//读取长度
    	int len=readLen(bf);
    	//信息不完整
    	if(len<0)
    		return null;
    	//信息完整
    	byte[] content=new byte[len];
    	bf.get(content,0,len);
       	return new String(content);
    }
    /**
     * 包装
     * @param msg
     * @return
     */
    public byte[] enCode(String msg)
    {
    	byte[] content=msg.getBytes();
    	int len=content.length;
    	String strlen=""+len;
    	// Left-pads the length to four digits. For example, 42 content bytes give the header
    	// "0042". More than 9999 bytes do not fit the header and are refused.
    	if(strlen.length()>4)
    		throw new IllegalArgumentException("message of "+len+" bytes does not fit a 4-digit length");
    	while(strlen.length()<4)
    		strlen="0"+strlen;
    	byte[] all=new byte[len+4];
    	System.arraycopy(strlen.getBytes(),0,all,0,4);
    	System.arraycopy(content, 0,all,4,len);
    	return all;
    }

    /**
     * 读取报文长度内容
     * @return
     */
    int readLen(ByteBuffer bf)
    {
    	//不足 4 字节
    	if (bf.remaining()<4) return -1; 
		byte[] lenBytes=new byte[4];
		int total=0;
		int start=bf.position();
		bf.get(lenBytes,0,4);
		total=Integer.parseInt(new String(lenBytes));
		if(total<0||bf.remaining()<total)
		{
			// Rewinds to before the header, so a later call can reread it once more bytes arrive.
			// The -1 tells deCode the frame is incomplete.
			bf.position(start);
			return -1;
		}
		return total;   	
    }
}
