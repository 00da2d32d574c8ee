/*
 * Frames and unframes messages on a byte stream and hands message bodies to a content codec class
 * loaded by name. setPpEntity must be called first: it copies the framing settings into the fields
 * that procLength, readContent and wirteContent read. readContent reads a length-prefixed frame, a
 * header-first frame, or text up to a line holding the end tag, chosen by first and rdState.
 * wirteContent adds a length field only when first is set. deCode and enCode build a new codec
 * instance per call and pass it reqFlag, reqPkgID and the config.
 */
package com.solvetec.gcl.cifservice.common;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.platform.Config;
import com.solvetec.platform.logback.LogCvt;
import com.solvetec.platform.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class CommonCodec {
	
	/**
	 * When first is false, true selects the header-first framed read and false selects the read up
	 * to the end tag.
	 */
	boolean rdState=true;
	boolean first ;
	int start;
	int middle;
	int len;
	String fill;
	String lib;
	String con ;
	String mode ;
	int type ;
	private int reqFlag = 1;
	private String reqPkgID;
	public String getReqPkgID() {
		return reqPkgID==null?"":reqPkgID;
	}
	public void setReqPkgID(String reqPkgID) {
		this.reqPkgID = reqPkgID;
	}

	/**
	 * Gives charsetin for tag-ended reads and is passed to each content codec.
	 */
	Config cfg;
	
	//长度编码: 0:按datatype进制的文本  1、3:大端二进制  2:BCD码
	private int lencode=0;
	public CommonCodec() {
		cfg=new Config();
	}
	public CommonCodec(Config cfg) {
		this.cfg=cfg;
	}
	
	
	private PackPropertyEntity ppEntity;
	
	public PackPropertyEntity getPpEntity() {
		return ppEntity;
	}
	public int getReqFlag() {
		return reqFlag;
	}
	public void setReqFlag(int reqFlag) {
		this.reqFlag = reqFlag;
	}
	/**
	 * Settings are copied at call time, so later changes to the entity take effect only after
	 * another call; a null entity throws NullPointerException.
	 */
	public void setPpEntity(PackPropertyEntity ppEntity) {
		this.ppEntity = ppEntity;
		first=this.ppEntity.isFirst();
		mode=this.ppEntity.getMode();
		start=this.ppEntity.getStart();
		middle=this.ppEntity.getMiddle();
		len=this.ppEntity.getLen();
		fill=this.ppEntity.getFill();
		lib=this.ppEntity.getLib();
		con=this.ppEntity.getConn();
		type=this.ppEntity.getDatatype();
		lencode=this.ppEntity.getLencode();
		rdState=this.ppEntity.isRdState();
	}
	
	public boolean isRdState() {
		return rdState;
	}

	public void setRdState(boolean rdState) {
		this.rdState = rdState;
	}

	/**
	 * Turns the length field value into the body size to read, or a body size into the field value
	 * to write. Any type other than read, in any case, counts as write. On read, H+L+C subtracts
	 * header and field size, so start 4, len 6 and a value of 110 give 100; E+n and E-n add or
	 * subtract n; unknown modes give 0. On write only L+C and C are handled, so L+C with len 6 and
	 * body 100 gives 106. A null mode throws NullPointerException.
	 */
	public int procLength(String type,int length){
		if ("read".equalsIgnoreCase(type)) {
			if(mode.equalsIgnoreCase("H+L+C"))
			{
				return length-start-len;
			}else if(mode.equalsIgnoreCase("L+C"))
			{
				return length-len;
			}else if(mode.equalsIgnoreCase("C"))
			{
				return length;
			}else if(mode.startsWith("E")&&mode.length()>2){
				// Throws NumberFormatException when the text after the first two characters is not
				// a number.
				int iLen=Integer.parseInt(mode.substring(2));
				if(mode.startsWith("E+")){
					return length+iLen;
				}else if(mode.startsWith("E-")){
					return length-iLen;
				}else{
					return 0;
				}
			}else {
				return 0;
			}
		}else {
			if(mode.equalsIgnoreCase("L+C"))
			{
				return length+len;
			}else if(mode.equalsIgnoreCase("C"))
			{
				return length;
			}else {
				return 0;
			}
		}
		
	}
	
	/**
	 * lencode 1 and 3 parse the text from Util.hex as base 16. lencode 2 reads packed BCD, two
	 * decimal digits per byte with the high nibble first, so 03 00 gives 300. Any other lencode
	 * trims the text and parses it in radix datatype, so "  300" with datatype 10 gives 300.
	 */
	private int decodeHeadLength(byte[] blen){
		int length=0;
		if(lencode==1||lencode==3){
			length=Integer.parseInt(Util.hex(blen),16);//使用16进制
		}else if(lencode==2){
			StringBuffer sb=new StringBuffer(blen.length*2);
			for (int i = 0; i < blen.length; i++) {
				sb.append(((blen[i]>>>4)&0xf)).append(blen[i]&0xf);
			}
			length=Integer.parseInt(sb.toString(), 10);
		}else{
			String sLen=new String(blen);
			sLen=sLen.trim();
			length=Integer.parseInt(sLen, type);
		}
		return length;
	}
	/**
	 * Builds the len-byte length field read back by decodeHeadLength. lencode 1 takes the 4-byte
	 * big-endian value right-aligned, so 300 with len 2 gives 01 2C and with len 6 gives 00 00 00
	 * 00 01 2C.
	 */
	private byte[] encodeHeadLength(int contentlen){
		byte[] bLen=new byte[len];
		if(lencode==1){
			byte[] bLenByte=new byte[4];
			bLenByte[0] = (byte) ((contentlen >>> 24) & 0xFF);
			bLenByte[1] = (byte) ((contentlen >>> 16)& 0xFF);
			bLenByte[2] = (byte) ((contentlen >>> 8)& 0xFF);
			bLenByte[3] = (byte) ((contentlen)& 0xFF);
			for(int i=1;i<=bLenByte.length&&i<=len;i++){
				bLen[len-i]=bLenByte[bLenByte.length-i];
			}
		}else if(lencode==2){
			String length=String.valueOf(contentlen);
			// An odd digit count gets a leading zero so digits pair into bytes: 300 becomes 0300,
			// packed as 03 00.
			if(length.length()%2==1){
				length="0"+length;
			}
			byte[] bLenByte=new byte[length.length()/2];
			for (int i = 0; i < bLenByte.length; i++) {
				bLenByte[i]=(byte) ((Integer.parseInt(length.substring(i*2, i*2+1))<<4)+Integer.parseInt(length.substring(i*2+1, i*2+2)));
			}
			// Right-aligns the packed bytes; extra leading bytes are dropped and unfilled ones
			// stay zero.
			for(int i=1;i<=bLenByte.length&&i<=len;i++){
				bLen[len-i]=bLenByte[bLenByte.length-i];
			}
		}else if(lencode==3){
			for (int i = 0; i < len; i++) {
				bLen[len-i-1]=(byte) ((contentlen>>>(i*8) & 0xFF));
			}
		}else{
			// With datatype 10, len 6 and fill "0", 300 becomes "000300"; datatype 16 gives
			// lowercase hex.
			String length="";
			if(type==16){
				length= Integer.toHexString(contentlen);
			}else if(type==10){
				length= contentlen+"";
			}
			// Text is left-padded with fill up to len characters. A longer value does not fit the
			// field and is refused.
			if(length.length()>len){
				throw new IllegalArgumentException("length "+length+" does not fit in "+len+" characters");
			}
			while(length.length()<len){
				length=fill+length;
			}
			bLen=length.getBytes();
		}
		return bLen;
	}
	/**
	 * Blocks until enough bytes arrive; a stream that ends inside a fixed-size part throws
	 * EOFException.
	 */
	public byte[] readContent(DataInputStream in)throws IOException{
		
			// Length-first layout: length field, then middle gap bytes, then the body, of which
			// only the body is returned.
			if(first){
				byte[] blen=new byte[len];
				in.readFully(blen,0,len);
				int length=decodeHeadLength(blen);
				// With conn "long mode" a zero length returns the raw len-byte field and reads
				// nothing more.
				if(con.equals("long mode")&&length==0){
					return blen;
				}
				
				byte[] bfill=new byte[middle];
				in.readFully(bfill,0,middle);
					
					length=procLength("read",length);
					
					return readBody(in,length);
			}else{
				// Header-first layout: start header bytes, length field, middle gap and body, all
				// returned together in stream order.
				if(rdState){
					byte[] head=new byte[start];
					in.readFully(head,0,start);
					
					byte[] blen=new byte[len];
					in.readFully(blen,0,len);
					
					byte[] bfill=new byte[middle];
					in.readFully(bfill,0,middle);
						
						int length=decodeHeadLength(blen);
						
						length=procLength("read",length);
						byte[] bcontent=readBody(in,length);
						
						byte[] allcontent=new byte[start+len+middle+length];
						
						System.arraycopy(head, 0, allcontent, 0, start);
						System.arraycopy(blen, 0, allcontent, start, len);
						System.arraycopy(bfill, 0, allcontent, start+len,middle);
						System.arraycopy(bcontent, 0, allcontent, start+len+middle,length);
						
						return allcontent;
					
				}else{
					try {
						StringBuffer sb=new StringBuffer();
						
						// Line breaks are dropped, and the text goes back to bytes in charsetin.
						// Bytes are read one at a time, so nothing past the line with the end tag
						// is taken from the stream. Failures are logged and give null.
						String charset=this.cfg.gets("charsetin", "utf-8");
						ByteArrayOutputStream bline=new ByteArrayOutputStream();
						String line=null;
						int b=0;
						//读到报文结束标签为止
						while(b!=-1){
								b=in.read();
								if(b!=-1&&b!='\n'&&b!='\r'){
									bline.write(b);
									continue;
								}
								// A line is decoded at each line break or at end of stream; the
								// empty line between CR and LF adds nothing.
								line=bline.toString(charset);
								bline.reset();
								sb.append(line);
								// Checked after appending, so the line with the end tag is kept;
								// if the stream ends first, the text read so far is returned.
								if(line.indexOf("</Message>")!=-1){
									break;
								}
						}
						return sb.toString().getBytes(charset);
					} catch (Exception ex) {
						LogCvt.error(ex.getMessage(), ex);
						return null;
					}
				}
			}
		
	}
	
	/**
	 * Reads exactly length bytes in chunks of at most 8192, looping because read may return fewer
	 * than asked; zero gives an empty array. The starting buffer is capped so a large length field
	 * does not allocate it all at once.
	 */
	private static byte[] readBody(DataInputStream in,int length)throws IOException{
		if(length<0){
			throw new IOException("invalid content length: "+length);
		}
		byte[] buf=new byte[8192];
		ByteArrayOutputStream out=new ByteArrayOutputStream(Math.min(length,buf.length));
		int remaining=length;
		while(remaining>0){
			int n=in.read(buf,0,Math.min(buf.length,remaining));
			if(n<0){
				throw new EOFException();
			}
			out.write(buf,0,n);
			remaining-=n;
		}
		return out.toByteArray();
	}
	
	/**
	 * lib must name a ContentCodec class with a public no-argument constructor, or reflection or
	 * the cast throws.
	 */
	public Content deCode(byte[] data)throws Exception{
	        final ContentCodec codec=(ContentCodec)Class.forName(lib).newInstance();
	        codec.setReqFlag(this.getReqFlag());
	        codec.setReqPkgID(this.getReqPkgID());
	        ParseResult<?> result=codec.decode(data,cfg);
	        return (Content) result.content;
	 }
	 public byte[] enCode(Content msg)throws Exception{
		 	final ContentCodec codec=(ContentCodec)Class.forName(lib).newInstance();
	        codec.setReqFlag(this.getReqFlag());
	        codec.setReqPkgID(this.getReqPkgID());
	        return codec.encode(msg, cfg);
	 }
	 
	 /**
	  * With L+C, len 4 and a 100-byte body, the field holds 104 and the result is 104 bytes long.
	  * Without first, data is returned unchanged.
	  */
	 public byte[] wirteContent(byte[] data){
		 if(first){
				int contentlen=data.length;
				contentlen=procLength("write",contentlen);
				byte[] bLength=encodeHeadLength(contentlen);
				byte[] bcontent=new byte[data.length+len];
				System.arraycopy(bLength, 0, bcontent, 0, len);
				System.arraycopy(data, 0, bcontent, len, data.length);
				return bcontent;
		 }else{
			return data;
		 }

	 }
}
