/*
 * Keeps a shared registry of fixed-width body layouts per transaction code, and uses it to turn a
 * raw body byte array into an FLPBody and back into a padded string. A layout is chosen by
 * transaction code and bank code through getBodyValue. Its TranType attribute decides which field
 * list each direction uses: with "send", decode and validateBody use the response fields while
 * encode writes the request fields, and otherwise the roles swap. Fields are read or written in
 * configured order at a running offset. A field of type "List" holds a record count, and its child
 * fields repeat that many times, handled recursively by returnDecode and returnEncode. Layouts
 * must be registered with setBodyValue before any of these calls can find them.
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
import java.util.Iterator;
import java.util.List;

/**
 * 通讯包报文编解码工具类
 */
public class FLPPackageBody {
	/**
	 * Shared by every caller: each transaction code maps to its layouts in registration order,
	 * told apart by their bank code string.
	 */
	public static HashMap<String, List<FLPPackageBodyBase>> bodys = new HashMap<String, List<FLPPackageBodyBase>>();
	
	/**
	 * Fallback charset for decode when the configuration has no "charset" entry; it is the
	 * platform default, so byte widths of non-ASCII text can differ between hosts.
	 */
	public static final String DEFAULT_CHARSET = Charset.defaultCharset().displayName();
	
	public static void setBodyValue(String trandCode,FLPPackageBodyBase value){
		List<FLPPackageBodyBase> listbody = null;
		// A later layout whose bank code equals one already stored for this code is dropped, so
		// the first registration wins. An empty bank code compares equal too, so only one
		// bank-neutral layout is kept per code.
		if(bodys.containsKey(trandCode)){
			listbody = bodys.get(trandCode);
			for (int i = 0; i < listbody.size(); i++) {
				if(listbody.get(i).getBankJgm().equals(value.getBankJgm())){
					return ;
				}
			}
			listbody.add(value);
			return ;
		}
		listbody = new ArrayList<FLPPackageBodyBase>();
		listbody.add(value);
		bodys.put(trandCode, listbody);
	}
	
	/**
	 * A non-empty bank code is matched by substring, so a layout whose bank code is "001,002"
	 * matches "002". If nothing matches, or no bank code is given, the first layout with an empty
	 * bank code is used, and null is returned when that also fails.
	 */
	public static FLPPackageBodyBase getBodyValue(String trandCode,String bankJgm){
		List<FLPPackageBodyBase> listbody = bodys.get(trandCode); 
		if( listbody == null || listbody.isEmpty()){
			return null;
		}
		if(bankJgm != null && !"".equals(bankJgm)){
			for (FLPPackageBodyBase tmp : listbody) {
				if( tmp.isExistBankJgm(bankJgm)){
					return tmp;
				}
			}
		}
		return getBodyValue(listbody);
	}
	
	/**
	 * Linear scan for the first bank-neutral layout; returns null when every layout in the list is
	 * bank-specific.
	 */
	private  static FLPPackageBodyBase getBodyValue(List<FLPPackageBodyBase> listbody){
		for (FLPPackageBodyBase tmp : listbody) {
			if( tmp.isBankJgmEmpty()){
				return tmp;
			}
		}
		return null;
	}
	/**
	 * 获取body域长度
	 * @param trandCode
	 * @param bankJgm
	 * @return
	 */
	public static int getBodyLen(String trandCode,String bankJgm){
		// Returns the cached total width of the field list that decode would read for this layout,
		// so a layout must be registered for these codes.
		FLPPackageBodyBase bodyBase = getBodyValue(trandCode,bankJgm);
		HashMap<String, String> atts = bodyBase.getBodyAtts();
		String tranType = atts.get("TranType");
		if ("send".equalsIgnoreCase(tranType)) {
			return bodyBase.getRespFldsLen();
		}else{
			return bodyBase.getReqFldsLen();
		}
	}
	
	/**
	 * 解码报文
	 * @param body 报文中的body域
	 * @param trandCode 交易码
	 * @param cfg 配置属性
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws Exception
	 */
	public static FLPBody decode(byte[] body,String trandCode,String bankCode,Config cfg) throws UnsupportedEncodingException,Exception {
		StringBuffer strb = null;
		FLPBody flpbody = new FLPBody();
		try {
			// A missing layout, or one with no fields, yields an empty FLPBody rather than an
			// error.
			FLPPackageBodyBase base  = getBodyValue(trandCode,bankCode);
			if(base==null){
				return flpbody;
			}
			HashMap<String, String> atts = base.getBodyAtts();
			String tranType = atts.get("TranType");
			ArrayList<FLPFieldEntity> fields = null;
			
			if ("send".equalsIgnoreCase(tranType)) {
				fields = base.getRespFlds();
			}else{
				fields = base.getReqFlds();
			}
			
			if (fields == null || fields.isEmpty()) { // 报文域不存在 直接返回
				return flpbody;
			}
			
			// mulTag counts List fields among the top-level fields and their direct children. For
			// example, one top-level List holding one nested List gives 2, and any value above 1
			// makes list results go under per-name keys.
			ArrayList<HashMap<String, String>> childList = new ArrayList<HashMap<String,String>>();
			int mulTag = 0;//为了List解析如果有嵌套多次循环
			for (int i = 0; i < fields.size(); i++) {
				FLPFieldEntity fieldEntity = fields.get(i);
				String typeList = fieldEntity.getType();
				if("List".equalsIgnoreCase(typeList)){
					mulTag++;
					ArrayList<FLPFieldEntity> childFields = fieldEntity.getFldChild();
					for(int j=0;j<childFields.size();j++){
						FLPFieldEntity childfieldEntity = childFields.get(j);
						String chList = childfieldEntity.getType();
						if("List".equalsIgnoreCase(chList)){
							mulTag++;
						}
					}
				}
			}
			
			LogCvt.debug("===DEFAULT_CHARSET====>"+DEFAULT_CHARSET);
			int len = 0; // 当前偏移量(指针)
			// Each field takes exactly getFldLen bytes from the running offset len. For example,
			// widths 4 then 6 read bytes 0-3 and then 4-9, and a body shorter than the layout
			// fails in checkRange.
			for (int i = 0; i < fields.size(); i++) {
				FLPFieldEntity fieldEntity = fields.get(i);
				int curlen = fieldEntity.getFldLen();	
				String fldName = fieldEntity.getFldName();
				String typeList = fieldEntity.getType();
				strb = new StringBuffer();
				
				strb.append("BODY解析" + fldName + "：")
				.append("[fldName:" + fldName + "]")
				.append("[config_length:" + curlen + "]");
				
				checkRange(body, len, curlen, strb);
				byte[] b = new byte[curlen];
				System.arraycopy(body, len, b, 0, curlen); // 按定义的域值长度配置来取当前域值
				String value = new String(b, cfg.gets("charset", DEFAULT_CHARSET)); // 转换为字符串
				flpbody.setVal(fldName, value.trim()); // 去头去尾空格处理
				
				strb.append("[con_length:" + value.getBytes().length + "]")
				.append("[content:" + value + "]");
				LogCvt.debug(strb.toString());
				len += curlen; // 累加偏移量
				//判断是否有子域;递归
				len = returnDecode(body,strb,fieldEntity,flpbody,cfg,len,value,mulTag);
				// By this point returnDecode has moved len past every record of a List field, so
				// the next top-level field reads after those records.
				HashMap<String,String> childMap = new HashMap<String,String>();
 				// With nesting, the string form of the list just decoded is kept under
 				// "List_<name>". This happens before the next List field overwrites "List". A count
 				// of 0 decodes no records, so its list is empty.
 				if("List".equalsIgnoreCase(typeList)&&mulTag>1){
					childMap.put("List_"+fldName, Integer.parseInt(value)>0 ? (""+flpbody.getList("List")) : "[]");
					childList.add(childMap);
				}
			}
			
			// In nested mode the collected per-list strings replace whatever "List" held after the
			// last returnDecode call.
			if(mulTag>1){
				flpbody.setList("List", childList);
			}
		
			return flpbody;
		} catch (Exception e) {
			// The wrapped message is the log text of the top-level field being decoded when the
			// failure happened, so the error names that field.
			throw new Exception(strb == null ? "" : strb.toString(), e);
		} 
	}
	
	/**
	 * 递归解析添加List
	 */
	public static int returnDecode(byte[] body,StringBuffer strb,FLPFieldEntity fieldEntity,FLPBody flpbody,Config cfg,int len,String value,int mulTag) throws Exception{
			// Decodes the records of a List field whose count text is value, starting at offset
			// len, and returns the offset after the last record. The raw count text must parse as
			// an integer; a count of 0 or less reads nothing and returns len unchanged.
			if("List".equalsIgnoreCase(fieldEntity.getType())&&Integer.parseInt(value)>0){
				int count = Integer.parseInt(value);
				long recordLen = 0;
				for (FLPFieldEntity child : fieldEntity.getFldChild()) {
					recordLen += child.getFldLen();
				}
				// The sum of child widths is a lower bound per record, since nested lists add more
				// bytes. For example, a count of 1000 with 20-byte records needs at least 20000
				// bytes left, or the call fails before reading any record.
				if (recordLen > 0 && (long) count * recordLen > (long) body.length - len) {
					throw new Exception(strb.toString() + "[list count " + count + " exceeds remaining body length]");
				}
				ArrayList<HashMap<String, String>> childList = new ArrayList<HashMap<String,String>>();
				for(int y=0;y<count;y++){
					ArrayList<FLPFieldEntity> childFields = fieldEntity.getFldChild();
					HashMap<String,String> childMap = new HashMap<String,String>();
					for(int j=0;j<childFields.size();j++){
						
						FLPFieldEntity childfieldEntity = childFields.get(j);
						int childCurLen = childfieldEntity.getFldLen();
						String childFldName = childfieldEntity.getFldName();
						
						String chList = childfieldEntity.getType();
						strb = new StringBuffer();
						// The log text carries the record index y, and in nested mode also the
						// list name, so a failing child can be located.
						if(mulTag>1){
							strb.append("BODY解析List_" + fieldEntity.getFldName()+ "_"+y+"中" + childFldName + "：")
							.append("[fldName:" + childFldName + "]")
							.append("[config_length:" + childCurLen + "]");
						}else{
							strb.append("BODY解析List"+y+"中" + childFldName + "：")
							.append("[fldName:" + childFldName + "]")
							.append("[config_length:" + childCurLen + "]");
						}
						
						checkRange(body, len, childCurLen, strb);
						byte[] childb = new byte[childCurLen];
						System.arraycopy(body, len, childb, 0, childCurLen); // 按定义的域值长度配置来取当前域值
						String childValue = new String(childb, cfg.gets("charset", DEFAULT_CHARSET)); // 转换为字符串
						childMap.put(childFldName,childValue.trim());
						
						strb.append("[con_length:" + childValue.getBytes().length + "]")
						.append("[content:" + childValue + "]");
						LogCvt.debug(strb.toString());
						len += childCurLen; // 累加偏移量
						// A nested List child is decoded right after its count, so its records sit
						// inside the parent record. The recursive call leaves its result under
						// "List", and that result is copied into this record as a string under
						// "List_<child name>".
						if("List".equalsIgnoreCase(chList)&&Integer.parseInt(childValue)>0){
							len = returnDecode(body,strb,childfieldEntity,flpbody,cfg,len,childValue,mulTag);
							childMap.put("List_"+childFldName, (""+flpbody.getList("List")));
						}
						
					}
					childList.add(childMap);
				}
				
				// Overwrites "List" with this level's records, replacing any nested list that was
				// set during the loop.
				flpbody.setList("List", childList);
			}
		return len;
	}
	
	private static void checkRange(byte[] body, int offset, int length, StringBuffer strb) throws Exception {
		// Offset plus length is summed as long so that a huge configured width cannot wrap around
		// and pass the check.
		if (length < 0 || offset < 0 || (long) offset + length > body.length) {
			throw new Exception(strb.toString() + "[body length " + body.length + " too short]");
		}
	}
	
	/**
	 * 按交易码配置的域组装body报文
	 * 
	 * @param body
	 * 
	 * @param cfg
	 * @return
	 * @throws Exception
	 */
	public static String encode(FLPBody body,String trandCode,String bankJgm,Config cfg)
			throws Exception {
		StringBuffer strb = null;
		StringBuffer strBuff = new StringBuffer();
		try {
			// Same layout lookup as decode, but with the same TranType the opposite field list is
			// chosen.
			FLPPackageBodyBase base = getBodyValue(trandCode,bankJgm);
			if(base == null){
				return strBuff.toString();
			}
			HashMap<String, String> atts = base.getBodyAtts();
			String tranType = atts.get("TranType");
			ArrayList<FLPFieldEntity> fields = null;
			
			if ("send".equalsIgnoreCase(tranType)) {
				fields = base.getReqFlds();
			}else{
				fields = base.getRespFlds();
			}
			
			if (fields == null || fields.isEmpty()) { // 报文域不存在 直接返回空
				return strBuff.toString();
			}
			
			// Same mulTag count as in decode; it decides whether list records are taken from
			// "List" or from "List_<name>".
			int mulTag = 0;//为了List解析如果有嵌套多次循环
			for (int i = 0; i < fields.size(); i++) {
				FLPFieldEntity fieldEntity = fields.get(i);
				String typeList = fieldEntity.getType();
				if("List".equalsIgnoreCase(typeList)){
					mulTag++;
					ArrayList<FLPFieldEntity> childFields = fieldEntity.getFldChild();
					for(int j=0;j<childFields.size();j++){
						FLPFieldEntity childfieldEntity = childFields.get(j);
						String chList = childfieldEntity.getType();
						if("List".equalsIgnoreCase(chList)){
							mulTag++;
						}
					}
				}
			}
			
			for (int i = 0; i < fields.size(); i++) {
				FLPFieldEntity fieldEntity = fields.get(i);
				String fldName = fieldEntity.getFldName();
				int len = fieldEntity.getFldLen();
				String align = fieldEntity.getFldAlign();
				String fill = fieldEntity.getFldFill();
				String type = fieldEntity.getType();
				strb = new StringBuffer();
				strb.append("BODY组包中" + fldName + "：")
				.append("[fldName:" + fldName + "]")
				.append("[config_length:" + len + "]")
				.append("[align:" + align + "]");
				// A missing value, or the text "null" in any case, is written as an empty field.
				String value = "null".equalsIgnoreCase(body.getVal(fldName)) || body.getVal(fldName)==null ? "" : body.getVal(fldName);
				// Width is measured in bytes of the configured charset, falling back to
				// ContentCodec's default, so multibyte text counts more than one unit per
				// character.
				int valLen = value.getBytes(cfg.gets("charset",
						ContentCodec.DEFAULT_CHARSET)).length;

				strb.append("[content_length:" + valLen + "]")
				.append("[content:" + value + "]");
				// Only "R" and "L" (any case) pad. Any other align leaves a short value unpadded.
				if (len > valLen) { // 如果定义的值域的长度大于值域长度，按定义的对齐方式补齐
					if (align.equalsIgnoreCase("R")) { // 右对齐
						value = Tools.rigntFill(value, len, fill); // 左补齐
					} else if (align.equalsIgnoreCase("L")) {
						value = Tools.LeftFill(value, len, fill); // 右补齐
					}
				} else if (len == valLen) { // 定义的长度和值域长度相等
				} else {// 值域长度大于定义的值长度
					// A value longer than its field, for example 9 bytes for width 8, aborts the
					// whole encode; the outer catch adds this field's log text.
					throw new NumberFormatException(fldName
							+ "'s define value length is [" + len
							+ "],cur value length is [" + valLen + "]");
				}
				// Fields are appended in configuration order with no separators, so the output
				// length is the sum of the field widths plus any list records.
				strBuff.append(value);
				strb.append("[encodedCon_length:" + value.getBytes().length + "]")
				.append("[encodedContent:" + value + "]");
				LogCvt.debug(strb.toString());
				//递归List生成子list报文
				returnEncode(body,fieldEntity,cfg,value,strBuff,strb,mulTag);
			}
		} catch (Exception e) {
			throw new Exception(strb == null ? "" : strb.toString(), e);
		}

		return strBuff.toString();
	}
	
	/**
	 * 递归组装List子域报文
	 */
	public static void returnEncode(FLPBody body,FLPFieldEntity fieldEntity, Config cfg,String value,StringBuffer strBuff,StringBuffer strb,int mulTag)throws Exception{
		// Appends the records of a List field after its count. Nothing is written when the count
		// is 0 or less, and the count text must parse as an integer.
		if("List".equalsIgnoreCase(fieldEntity.getType())&&Integer.parseInt(value)>0){
			LogCvt.debug(strb.toString());
			ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String,String>>();
			// In nested mode records come from "List_<field name>", otherwise from "List". The
			// number of records written is the size of that list, not the count value.
			if(mulTag>1){
				aList = body.getList("List_"+fieldEntity.getFldName());
			}else{
				aList = body.getList("List");
			}
			for(int n=0;n<aList.size();n++){
				HashMap<String,String> map = aList.get(n);
				ArrayList<FLPFieldEntity> childList = fieldEntity.getFldChild();
				for(int j=0;j<childList.size();j++){
					FLPFieldEntity childfieldEntity = childList.get(j);
					String childfldName = childfieldEntity.getFldName();
					String chList = childfieldEntity.getType();
					int childlen = childfieldEntity.getFldLen();
					String childalign = childfieldEntity.getFldAlign();
					String childfill = childfieldEntity.getFldFill();
					strb = new StringBuffer();
					if(mulTag>1){
						strb.append("BODY组包List_" + fieldEntity.getFldName()+"_"+n+"中" + childfldName + "：")
						.append("[fldName:" + childfldName + "]")
						.append("[config_length:" + childlen + "]")
						.append("[align:" + childalign + "]");
					}else{
						strb.append("BODY组包List"+n+"中" + childfldName + "：")
						.append("[fldName:" + childfldName + "]")
						.append("[config_length:" + childlen + "]")
						.append("[align:" + childalign + "]");
					}
					
					String childValue = "null".equalsIgnoreCase(map.get(childfldName)) || map.get(childfldName)==null ? "" : map.get(childfldName);
					int childvalLen = childValue.getBytes(cfg.gets("charset",
							ContentCodec.DEFAULT_CHARSET)).length;
					
					strb.append("[content_length:" + childvalLen + "]")
					.append("[content:" + childValue + "]");
					if (childlen > childvalLen) { // 如果定义的值域的长度大于值域长度，按定义的对齐方式补齐
						if (childalign.equalsIgnoreCase("R")) { // 右对齐
							childValue = Tools.rigntFill(childValue, childlen, childfill); // 左补齐
						} else if (childalign.equalsIgnoreCase("L")) {
							childValue = Tools.LeftFill(childValue, childlen, childfill); // 右补齐
						}
					} else if (childlen == childvalLen) { // 定义的长度和值域长度相等
					} else {// 值域长度大于定义的值长度
						throw new NumberFormatException(childfldName
								+ "'s define value length is [" + childlen
								+ "],cur value length is [" + childvalLen + "]");
					}
					strBuff.append(childValue);
					strb.append("[encodedCon_length:" + childValue.getBytes().length + "]")
					.append("[encodedContent:" + childValue + "]");
					LogCvt.debug(strb.toString());
					
					// A nested List child is encoded right after its count, inside the current
					// record, matching the layout returnDecode reads.
					if("List".equalsIgnoreCase(chList)&&Integer.parseInt(childValue)>0){
						returnEncode(body,childfieldEntity, cfg, childValue, strBuff, strb,mulTag);
					}
					
				}
				
			}
		}
	}
	/**
	 * 校验body中的必填项
	 * 
	 * @param body
	 * @throws Exception
	 */
	public static void validateBody(FLPBody body,String trandCode,String bankJgm)
			throws Exception {
		// Checks required fields against the same field list that decode uses; when no layout is
		// found, nothing is checked.
		FLPPackageBodyBase base = getBodyValue(trandCode,bankJgm);
		if(base==null){
			return ;
		}
		HashMap<String, String> atts = base.getBodyAtts();
		String tranType = atts.get("TranType");
		ArrayList<FLPFieldEntity> fields = null;
		
		if ("send".equalsIgnoreCase(tranType)) {
			fields = base.getRespFlds();
		}else{
			fields = base.getReqFlds();
		}
		
		for (int i = 0; i < fields.size(); i++) {
			FLPFieldEntity fieldEntity = fields.get(i);
			String fldName = fieldEntity.getFldName();
			boolean isMust = fieldEntity.getIsMust();
			String listType = fieldEntity.getType();
			String value = "null".equalsIgnoreCase(body.getVal(fldName)) || body.getVal(fldName)==null ? "" : body.getVal(fldName);
			
			// A required field that is missing, "null" or blank fails with a message prefixed
			// "8888," followed by the field description.
			if(isMust){
				if("".equals(value.trim())){
					throw new Exception("8888,"+fieldEntity.getFldDesc()+"必填项不能为空");
				}
			}
			
			// Child fields are checked in every record under "List", whichever List field is
			// current.
			if("List".equalsIgnoreCase(listType)&&Integer.parseInt(value)>0){
				ArrayList<HashMap<String, String>> aList = body.getList("List");
				
				for(int n=0;n<aList.size();n++){
					HashMap<String,String> map = aList.get(n);
					ArrayList<FLPFieldEntity> childList = fieldEntity.getFldChild();
					for(int j=0;j<childList.size();j++){
						FLPFieldEntity childfieldEntity = childList.get(j);
						String childfldName = childfieldEntity.getFldName();
						boolean childIsMust = childfieldEntity.getIsMust();
						String childValue = "null".equalsIgnoreCase(map.get(childfldName)) || map.get(childfldName)==null ? "" : map.get(childfldName);
						if(childIsMust){
							if("".equals(childValue.trim())){
								throw new Exception("8888,"+childfieldEntity.getFldDesc()+"必填项不能为空");
							}
						}
					}
				}
			}
			
		}
	}
}
