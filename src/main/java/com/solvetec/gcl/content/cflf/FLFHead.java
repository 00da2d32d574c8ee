/*
 * Holds the head's fields by name and renders them as fixed-width text in headFields order. The
 * codec fills it by slicing on decode, and on encode it sets MesgLen before rendering.
 */
package com.solvetec.gcl.content.cflf;

import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.platform.Config;
import com.solvetec.platform.pubfunc.Tools;

import java.util.HashMap;

public class FLFHead {
	public  FLFHead(){}
	
	public  FLFHead(HashMap<String, Object> map)throws Exception {
		setAll(map);
	}	

	
	protected HashMap<String,Object>  headVal = new HashMap<String,Object>();
	public void setVal(String key ,String val)throws Exception{
		headVal.put(key, val);
	}
	
	@SuppressWarnings("unchecked")
	public void setAll(HashMap<String,Object> inmap)throws Exception{
		headVal.clear();
		headVal.putAll(inmap);
	}
	public String getVal(String key)throws Exception{
		return (String) headVal.get(key);
	}

	
	/**
	 * Values are measured in bytes of the configured charset. One shorter than its width goes to
	 * Tools.LeftFill or rigntFill according to the pad column; for example, MesgLen "218" against
	 * width 6 with fill "0". A longer value throws NumberFormatException. The R check ignores
	 * case, while L must be upper case. Every headFields name must be present, because getBytes is
	 * called on each value.
	 */
	public String toString(Config cfg) throws Exception{
		StringBuffer strBuff = new StringBuffer();
		for(int i=0;i<ContentFlf.headFields.length;i++){
			String key = ContentFlf.headFields[i][0];
			int len = Integer.parseInt( ContentFlf.headFields[i][1] );
			String type = ContentFlf.headFields[i][2];
			String fillvalue = ContentFlf.headFields[i][3];
			String val = (String) headVal.get(key);
			int valLen = val.getBytes(cfg.gets("charset", ContentCodec.DEFAULT_CHARSET)).length;
			if( len > valLen ){
				if(type.equalsIgnoreCase("R")){
					val = Tools.rigntFill( val, len, fillvalue);				
				}else if( type.equals( "L" ) ){
					val = Tools.LeftFill( val, len, fillvalue);	
				}
			}else if( len != valLen ){
				throw new NumberFormatException(key + "'s define value length is [" + len + "],cur value length is [" + valLen + "]");
			}

			strBuff.append(val);
		}
		return strBuff.toString();
	}

	public HashMap<String,Object>  getAll()  {
		return headVal;
	}
	
}
