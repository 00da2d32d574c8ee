/*
 * Holds the foot's fields by name and renders them as fixed-width text driven by
 * ContentFlf.footFields. The codec fills it by slicing on decode and reads it through toString on
 * encode, in the same way FLFHead works with its own table.
 */
package com.solvetec.gcl.content.cflf;

import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.platform.Config;
import com.solvetec.platform.pubfunc.Tools;

import java.util.HashMap;

public class FLFFoot {
	public  FLFFoot(){}
	
	public  FLFFoot(HashMap<String, Object> footVal)throws Exception {
		setAll(footVal);
	}	
	
	
	protected HashMap<String,Object>  footVal = new HashMap<String,Object>();
	public void setVal(String key ,String val)throws Exception{
		footVal.put(key, val);
	}
	
	public String getVal(String key) throws Exception{
		return (String) footVal.get(key);
	}
	
	@SuppressWarnings("unchecked")
	public void setAll(HashMap<String, Object> inmap)throws Exception{
		footVal.clear();
		footVal.putAll(inmap);
	}
	
	/**
	 * Values are measured in bytes of the configured charset. One shorter than its width is padded
	 * by Tools according to the pad column (R ignores case, L must be upper case), and a longer
	 * one throws NumberFormatException; for example, a 40-byte MAC against width 32 throws. Every
	 * footFields name must be in the map, because getBytes is called on each value.
	 */
	public String toString(Config cfg) throws Exception{
		StringBuffer strBuff = new StringBuffer();
		for(int i=0;i<ContentFlf.footFields.length;i++){
			String key = ContentFlf.footFields[i][0];
			int len = Integer.parseInt( ContentFlf.footFields[i][1] );
			String type = ContentFlf.footFields[i][2];
			String fillvalue = ContentFlf.footFields[i][3];
			String val = (String) footVal.get(key);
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
		return footVal;
	}	
}
