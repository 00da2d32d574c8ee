/*
 * Stores head fields in a name-to-value map and renders them as a fixed-width string laid out by
 * ContentHxml.headFields. Values are set one at a time or replaced all at once. getAll returns the
 * live map, so changes made through it affect this head.
 */
package com.solvetec.gcl.content.jxfbx;

import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.platform.Config;
import com.solvetec.platform.pubfunc.Tools;

import java.util.HashMap;

/**
 *  名称：HxmlHead.java
 *	描述：处理hxml数据
 *  hxml head解包打包处理公用类
 */
public class HxmlHead {
	
	public HxmlHead(){}
	
	public HxmlHead(HashMap<String,Object> map)throws Exception{
		setAll(map);
	}
	
	protected HashMap<String,Object> headVal=new HashMap<String,Object>(); 

	//添加单个键值对
	public void setVal(String key,String val) throws Exception{
		headVal.put(key, val);
	}
	
	//添加一组键值对
	public void setAll(HashMap<String,Object> inmap) throws Exception{
		headVal.clear();
		headVal.putAll(inmap);
	}
	
	//获取单个键值
	public String getVal(String key)throws Exception{
		// A non-String value put in through setAll throws ClassCastException at this cast.
		return (String)headVal.get(key);
	}
	
	/**
	 * Each field's byte length under the cfg charset is compared with its defined length. Shorter
	 * values are padded, an exact length passes unchanged, and longer values throw. Example: "123"
	 * for Head is passed to Tools.LeftFill with length 8 and fill "0".
	 */
	public String toString(Config cfg)throws Exception{
		StringBuffer strBuff=new StringBuffer();
		
		for(int i=0;i<ContentHxml.headFields.length;i++){
			String key=ContentHxml.headFields[i][0];
			int len=Integer.parseInt(ContentHxml.headFields[i][1]);
			String type=ContentHxml.headFields[i][2];
			String fillvalue=ContentHxml.headFields[i][3];
			String val=(String)headVal.get(key);
			// A missing or empty value falls back to the row's default, "06921007" for Head.
			if(val==null || "".equals(val)){
				//若没有值,用默认填充
				val=ContentHxml.headFields[i][4];
			}
			//若字符长度不够，还需要填充字符
			int valLen=val.getBytes(cfg.gets("charset", ContentCodec.DEFAULT_CHARSET)).length;
			if(len>valLen){
				// "R" is matched ignoring case but "L" only in uppercase. A short value with any
				// other type is appended without padding.
				if(type.equalsIgnoreCase("R"))
					val=Tools.rigntFill(val,len, fillvalue);
				else if(type.equals("L"))
					val=Tools.LeftFill(val,len, fillvalue);
			}else if(len!=valLen){
				throw new NumberFormatException(key + "'s define value length is ["+len+"],cur value length is ["+valLen+"]");
			}
			strBuff.append(val);
		}
		return strBuff.toString();
	}
	
	public HashMap<String,Object> getAll() {//gets all key values
		return headVal;
	}
}
