/*
 * Holds the message-header layout shared across the whole process: a map of header attributes and
 * an ordered list of header field definitions, which FLPParse fills when it loads the XML
 * configuration. decode walks that field list and cuts the raw header into consecutive fixed-width
 * slices, decodes and trims each slice, and stores it in an FLPHead. encode walks the same list in
 * the other direction, padding each value to its configured byte width. The static state must be
 * loaded through setHFields before decode or encode is called; with an empty field list, decode
 * returns an empty FLPHead and encode returns an empty string.
 */
package com.solvetec.gcl.content.cflp;

import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.platform.Config;
import com.solvetec.platform.logback.LogCvt;
import com.solvetec.platform.pubfunc.Tools;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 解析后HEAD结果
 */
public class FLPPackageHead {

	/**
	 * Keyed by AttName, so a later attribute with the same name replaces the earlier one.
	 */
	public static HashMap<String, FLPAttsEntity> attsMap = new HashMap<String, FLPAttsEntity>();
	public static ArrayList<FLPFieldEntity> hFields = new ArrayList<FLPFieldEntity>();
	public final static String DEFAULT_CHARSET = Charset.defaultCharset().displayName();

	public static void setAttsMap(String key,FLPAttsEntity attsEntity) {
		attsMap.put(key, attsEntity);
	}
	
	public static FLPAttsEntity getAttsMap(String key) {
		return attsMap.get(key);
	}
	
	/**
	 * Clears the list before adding, so a second configuration load replaces the field list
	 * instead of appending to it.
	 */
	public static void setHFields(ArrayList<FLPFieldEntity> fields) {
		hFields.clear();
		hFields.addAll(fields);
	}
	
	public static ArrayList<FLPFieldEntity> getHFields(){
		return hFields;
	}
	
	/**
	 * Throws NumberFormatException if the attribute value is not an integer, and
	 * NullPointerException if no attribute has that name.
	 */
	public static int getHeadLen(String attName){
		return Integer.parseInt(getAttsMap(attName).getValue());
	}
	
	/**
	 * 功能描述 : 解析后HEAD结果
	 * @throws UnsupportedEncodingException
	 */
	public static FLPHead decode(byte[] head,Config cfg) throws UnsupportedEncodingException,Exception{
		StringBuffer strb = null;
		FLPHead flpHead = new FLPHead();
		try{
			// len is the running byte offset into head: with fields of 4 and 6 bytes, the first
			// copies bytes 0–3 and the second copies bytes 4–9. If head is shorter than the sum of
			// the widths, arraycopy throws.
			for(int len = 0,i = 0;i < hFields.size();i++){
				FLPFieldEntity fieldEntity = hFields.get(i);
				int curlen = fieldEntity.getFldLen();
				String fldName = fieldEntity.getFldName();
				strb=new StringBuffer();
				strb.append("HEAD解析" + fldName +"：").append("[fldName:"+fldName+"]").append("[config_length:"+curlen+"]");
				byte[] b=new byte[curlen];
				System.arraycopy(head,len,b,0,curlen);
				// Uses the configured charset, or the JVM default charset if none is set; the
				// logged length is the untrimmed length in characters, not bytes.
				String value =new String(b,cfg.gets("charset",DEFAULT_CHARSET));
				flpHead.setVal(fldName, value.trim());	
				strb.append("[con_length:"+value.length()+"]").append("[content:"+value+"]");
				LogCvt.debug(strb.toString());
				len+=curlen;
			}
		}catch(Exception e){
			// Re-throws with the log text of the field being processed, so the message names the
			// field that failed.
			throw new Exception(strb==null?"":strb.toString(),e);
		}
		return flpHead;
	}
	
	public static String encode(FLPHead head,Config cfg) throws Exception{
		StringBuffer strb = null;
		StringBuffer strBuff = new StringBuffer();
		try{
			for(int i = 0;i < hFields.size();i++){
				FLPFieldEntity fieldEntity = hFields.get(i);
				String fldName = fieldEntity.getFldName();
				int len = fieldEntity.getFldLen();
				String align = fieldEntity.getFldAlign();
				String fill = fieldEntity.getFldFill();
				strb=new StringBuffer();
				strb.append("HEAD组包中" + fldName +"：").append("[fldName:"+fldName+"]").append("[config_length:"+len+"]").append("[align:"+align+"]");
				String value = head.getVal(fldName);
				// Width is measured in bytes of the configured charset, so a multi-byte character
				// counts more than once toward the configured length.
				int valLen = value.getBytes(cfg.gets("charset",ContentCodec.DEFAULT_CHARSET)).length;
				strb.append("[content_length:"+valLen+"]").append("[content:"+value+"]");
				// Short values are padded up to len by the Tools helper that matches the
				// alignment; an alignment other than R or L leaves the value unpadded.
				if(len > valLen) {
					if(align.equalsIgnoreCase("R")) {
						value = Tools.rigntFill(value, len, fill);
					} else if(align.equalsIgnoreCase("L")) {
						value = Tools.LeftFill(value, len, fill);
					}
				} else {
					// An exact-length value passes unchanged; a longer one fails here, and the
					// catch below wraps the error with the field's log text.
					if(len != valLen) {
						throw new NumberFormatException(fldName + "'s define value length is ["+len+"],cur value length is ["+valLen+"]");
					}
				}
				strBuff.append(value);
				strb.append("[encodedCon_length:"+value.getBytes().length+"]").append("[encodedContent:"+value+"]");
				LogCvt.debug(strb.toString());
			}
		}catch(Exception e){
			throw new Exception(strb==null?"":strb.toString(),e);
		}
		return strBuff.toString();
	}
	
	/**
	 * Prints 12, which shows that the integer parse accepts zero-padded lengths.
	 */
	public static void main(String[] args) {
		System.err.println(Integer.parseInt("00012"));
	}
}
