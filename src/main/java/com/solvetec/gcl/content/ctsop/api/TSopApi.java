/*
 * Builds and parses TSop packages against a template package. Lookups by name pull sections such
 * as the system head, request or response head, transaction head, error body and
 * per-transaction-code body from the held package, copying them when depth clone is on. Parsing
 * wraps the input in one ByteBuffer and consumes it section by section, so the order of parse
 * calls fixes the wire layout; building fills the same sections from maps of field values. The
 * template's properties are carried into every new package.
 */
package com.solvetec.gcl.content.ctsop.api;

import com.solvetec.gcl.content.ctsop.ContentTSop;
import com.solvetec.gcl.content.ctsop.pack.TSopContent;
import com.solvetec.gcl.content.ctsop.pack.TSopElement;
import com.solvetec.gcl.content.ctsop.pack.TSopPackage;

import java.nio.ByteBuffer;
import java.util.Map;

public class TSopApi {
	
	/**
	 * Keys read from the input map in getContentTSop: transaction code, request/response type and
	 * success value.
	 */
	public static final String TSOPTRANSCODETAG = "TSOPTRANSCODETAG";
	
	public static final String TSOPTRANSTYPETAG = "TSOPTRANSTYPETAG";
	
	public static final String TSOPTRANSSUCCESSTAG = "TSOPTRANSSUCCESSTAG";
	
	/**
	 * Type values compared case-insensitively against the type arguments.
	 */
	public static final String TSOPTRANSTYPEREQUEST = "REQUEST";

	public static final String TSOPTRANSTYPERESPONSE = "RESPONSE";
	
	/**
	 * Element names looked up in the package, and keys of the sub-maps in getContentTSop.
	 */
	public static final String SYSHEAD = "SYSHEAD";
	
	public static final String REQUESTHEAD = "REQUESTHEAD";
	
	public static final String RESPONSEHEAD = "RESPONSEHEAD";
	
	public static final String TRANHEAD = "TRANHEAD";
	
	public static final String RESPTRANHEAD = "RESPTRANHEAD";
	
	public static final String ERRORBODY = "ERRORBODY";
	
	public static final String TRANCONTENT = "TRANCONTENT";
	
	public static final String REQUESTEL = "REQUEST";
	
	public static final String RESPONSEEL = "RESPONSE";
	
	/**
	 * Fallback used when the package has no successVal property; a response whose success field
	 * differs from it is read as a failure.
	 */
	public static final String SUCCESSVAL = "AAAAAAA";
	
	public static final String SUCCESSVALTAG = "successVal";
	
	/**
	 * Package the lookups read from: the template for instances from getTempInstance, or a
	 * concrete package for getInstance.
	 */
	public TSopPackage tSopPackage;
	
	/**
	 * When true, every lookup returns a copy, so parsing or filling a section leaves the held
	 * package's element untouched.
	 */
	private boolean isDepthClone = false;
	
	public  TSopApi(TSopPackage tSopPackage){
		this.tSopPackage = tSopPackage;
	}
	
	public static TSopApi getInstance(TSopPackage tSopPackage){
		return new TSopApi(tSopPackage);
	}
	
	/**
	 * Depth clone is switched on so that each parse or build works on copies of template elements.
	 */
	public static TSopApi getTempInstance() throws Exception{
		TSopApi api = new TSopApi(TSopTempFactory.getTSopPackage());
		api.setDepthClone(true);
		return api;
	}
	
	public static TSopTempFactory getTSopTempFactory(){
		return new TSopTempFactory();
	}
	
	// 根据交易码获得交易
	public TSopElement getTSopElementByJymAType(String jym, String type){
		if(jym == null){
			return null;
		}
		TSopElement tSopElement = tSopPackage.getElement(jym);
		if(tSopElement == null){
			return null;
		}
		if(isDepthClone){
			tSopElement = tSopElement.copy();
		}
		if(REQUESTEL.equalsIgnoreCase(type)){
			tSopElement.removeTSopElement(RESPONSEEL);
		}else if(RESPONSEEL.equalsIgnoreCase(type)){
			tSopElement.removeTSopElement(REQUESTEL);
		}else{
			tSopElement.removeTSopElement(RESPONSEEL);
		}
		return tSopElement;
	}
	
	/**
	 * Returns null for a type that is neither REQUEST nor RESPONSE, or when the head is absent.
	 */
	public TSopElement getCommTSopElementByType(String type) {
		TSopElement commTSopElement = null;
		if(REQUESTEL.equalsIgnoreCase(type)){
			commTSopElement = tSopPackage.getElement(REQUESTHEAD);
		}else if(RESPONSEEL.equalsIgnoreCase(type)){
			commTSopElement = tSopPackage.getElement(RESPONSEHEAD);
		}
		if(commTSopElement != null && isDepthClone){
			commTSopElement = commTSopElement.copy();
		}
		return commTSopElement;
	}
	
	public TSopElement getReqCommTSopElement() {
		TSopElement reqComm = tSopPackage.getElement(REQUESTHEAD);
		if(reqComm != null && isDepthClone){
			reqComm = reqComm.copy();
		}
		return reqComm;
	}
	
	public TSopElement getRespCommTSopElement() {
		TSopElement respComm = tSopPackage.getElement(RESPONSEHEAD);
		if(respComm != null && isDepthClone){
			respComm = respComm.copy();
		}
		return respComm;
	}
	
	public TSopElement getRespTranHeadTSopElement(){
		TSopElement tranTSopElement = tSopPackage.getElement(RESPTRANHEAD);
		if(tranTSopElement != null && isDepthClone){
			tranTSopElement = tranTSopElement.copy();
		}
		return tranTSopElement;
	}
	
	// 获得tranhead
	public TSopElement getTranHeadTSopElement(){
		TSopElement tranTSopElement = tSopPackage.getElement(TRANHEAD);
		if(tranTSopElement != null && isDepthClone){
			tranTSopElement = tranTSopElement.copy();
		}
		return tranTSopElement;
	}
	
	// 获得sysHead
	public TSopElement getSysHeadTSopElement(){
		TSopElement sysTSopElement = tSopPackage.getElement(SYSHEAD);
		if(sysTSopElement != null && isDepthClone){
			sysTSopElement = sysTSopElement.copy();
		}
		return sysTSopElement;
	}
	
	// 获得errorbody
	public TSopElement getErrorBodyTSopElement(){
		TSopElement errTSopElement = tSopPackage.getElement(ERRORBODY);
		if(errTSopElement != null && isDepthClone){
			errTSopElement = errTSopElement.copy();
		}
		return errTSopElement;
	}
	
	
	// 透传byte[]给 结果包
	public TSopPackage parseBytesToPack(byte[] by, String type){
		// The new package reuses the template's properties, so a successVal property still applies
		// to the result.
		TSopPackage tSopPackage = new TSopPackage();
		tSopPackage.init(this.tSopPackage.propertys, parseBytesToContent(by, type));
		return tSopPackage;
	}
	
	/**
	 * Sections are read in wire order from one buffer: system head, then the common head, then for
	 * requests the transaction head, for responses the success check. The transaction code read
	 * from the heads then selects the body element, which consumes the remaining bytes.
	 */
	public TSopContent parseBytesToContent(byte[] by, String type){
		ByteBuffer byteBuffer = ByteBuffer.wrap(by);
		TSopContent tSopContent = new TSopContent();
		tSopContent.init();
		// sysHead
		TSopElement sysTSopElement = getSysHeadTSopElement();
		tSopContent.addElement(sysTSopElement);
		// getCommEl
		TSopElement commTSopElement = getCommTSopElementByType(type);
		// For responses the code tag comes from this common head, because no separate transaction
		// head is read.
		String jymTag = commTSopElement != null ? commTSopElement.getJymTag(): "";
		tSopContent.addElement(commTSopElement);
		
		TSopElement tranTSopElement = null;
		String jym = null;
		if(REQUESTEL.equalsIgnoreCase(type)){
			tranTSopElement = getTranHeadTSopElement();
			tSopContent.addElement(tranTSopElement);
			// Content parsing runs only after the heads are added, so they are read first from the
			// buffer.
			tSopContent.parseBytes(byteBuffer);
			if(tranTSopElement != null){
				// For requests the code is taken from the transaction head, overriding the common
				// head's tag.
				jymTag = tranTSopElement.getJymTag();
				jym = tranTSopElement.getTSopFieldVal(jymTag);
			}
		}else if(RESPONSEEL.equalsIgnoreCase(type)){
			tranTSopElement = commTSopElement;
			tSopContent.parseBytes(byteBuffer);
			String successTag = "";
			String result = "";
			if(tranTSopElement != null){
				jym = tranTSopElement.getTSopFieldVal(jymTag);
				successTag = tranTSopElement.getSuccessTag();
				result = tranTSopElement.getTSopFieldVal(successTag);
			}
			// A missing success field leaves result as "", which never matches a non-empty success
			// value, so the error branch runs.
			String successVal = tSopPackage.getPropertyVal(SUCCESSVALTAG, SUCCESSVAL);
			if(!successVal.equalsIgnoreCase(result)){
				// The template must hold ERRORBODY here, since the result is used without a null
				// check; the parsed error body ends the content and no transaction body is read.
				TSopElement errorEl = getErrorBodyTSopElement();
				errorEl.parseBytes(byteBuffer, errorEl.getIsLen(), errorEl.getType());
				tSopContent.addElement(errorEl);
				return tSopContent;
			}else{
				// On success the response transaction head is read next, so the body starts after
				// it in the buffer; the template must hold RESPTRANHEAD.
				TSopElement respTranTSopElement = getRespTranHeadTSopElement();
				respTranTSopElement.parseBytes(byteBuffer, respTranTSopElement.getIsLen(), respTranTSopElement.getType());
				tSopContent.addElement(respTranTSopElement);
			}
		}
		// 解析 jym
		TSopElement jymEl = getTSopElementByJymAType(jym, type);
		if(jymEl != null){
			jymEl.parseBytes(byteBuffer, jymEl.getIsLen(), jymEl.getType());
		}
		tSopContent.addElement(jymEl);
		return tSopContent;
	}
	
	
	public byte[] toBytes(){
		if(tSopPackage == null){
			return new byte[]{};
		}
		return tSopPackage.toBytes();
	}
	
	/**
	 * Prefixes a big-endian length of headlength bytes that counts the prefix itself. Example:
	 * headlength 4 and a 10-byte body give 14, written as 00 00 00 0E. Lengths wider than the
	 * prefix lose their high bytes.
	 */
	public byte[] toBytesAndLen(int headlength){
		if(tSopPackage == null){
			return new byte[]{};
		}
		byte[] tSopBy = tSopPackage.toBytes();
		int iLen = tSopBy.length;
		byte[] byContent = new byte[headlength + iLen];
		iLen = headlength + iLen;
		for (int i = 0; i < headlength; i++) {
			// Byte i of the length goes to position headlength-1-i, so the lowest byte lands at
			// the end of the prefix.
			byContent[headlength - i - 1] = (byte) ((iLen >>> (i * 8)) & 0xFF);
		}
		System.arraycopy(tSopBy, 0, byContent, headlength, tSopBy.length);
		return byContent;
	}
	
	/**
	 * Builds a successful response: system head, response head and response transaction head, then
	 * the body for the code with the RESPONSE branch kept. The code must be known, as the body
	 * element is used without a null check.
	 */
	public ContentTSop getRespContentTSop(String jym, Map<String, Object> sysHead, Map<String, Object> respHead,
			Map<String, Object> resptran,Map<String, Object> tranContent) throws Exception{
		// 构造 jasonPacket
		TSopPackage tSopPackage = new TSopPackage();
		TSopContent tSopContent = new TSopContent();
		tSopContent.init();
		tSopPackage.init(this.tSopPackage.propertys, tSopContent);
		jason2TSopSysHead(tSopPackage, sysHead);
		jason2TSopRespComm(tSopPackage, respHead, resptran);
		TSopElement tranContentEl = getTSopElementByJymAType(jym, RESPONSEEL);
		tranContentEl.parseMap(tranContent);
		tSopPackage.addElement(tranContentEl);
		ContentTSop tsop = new ContentTSop();
		tsop.setTSopPackage(tSopPackage);
		return tsop;
	}
	
	public ContentTSop getRespFailContentTSop(String jym, Map<String, Object> sysHead, Map<String, Object> respHead,Map<String, Object> errContent) throws Exception{
		// 构造 jasonPacket
		TSopPackage tSopPackage = new TSopPackage();
		TSopContent tSopContent = new TSopContent();
		tSopContent.init();
		tSopPackage.init(this.tSopPackage.propertys, tSopContent);
		jason2TSopSysHead(tSopPackage, sysHead);
		// No response transaction head is added, so the error body follows the response head
		// directly.
		jason2TSopRespComm(tSopPackage, respHead, null);
		jason2TSopError(tSopPackage, errContent);
		ContentTSop tsop = new ContentTSop();
		tsop.setTSopPackage(tSopPackage);
		return tsop;
	}
	
	
	/**
	 * Builds a request in wire order: system head, request head, transaction head, then the body
	 * for the code.
	 */
	public ContentTSop getReqContentTSop(String jym, Map<String, Object> sysHead, Map<String, Object> reqHead, Map<String, Object> tranHead,Map<String, Object> tranContent) throws Exception{
		// 构造 jasonPacket
		TSopPackage tSopPackage = new TSopPackage();
		TSopContent tSopContent = new TSopContent();
		tSopContent.init();
		tSopPackage.init(this.tSopPackage.propertys, tSopContent);
		jason2TSopSysHead(tSopPackage, sysHead);
		jason2TSopReqComm(tSopPackage, reqHead, tranHead);
		//拼装交易码
		jason2TSopContent(tSopPackage, jym, TSOPTRANSTYPEREQUEST, tranContent);
		ContentTSop tsop = new ContentTSop();
		tsop.setTSopPackage(tSopPackage);
		return tsop;
	}
	
	//根据交易码和类型，拼装交易
	public void jason2TSopContent(TSopPackage tSopPackage, String jym, String type, Map<String, Object> tSopMap) throws Exception {
		TSopElement tranContentEl = getTSopElementByJymAType(jym, type);
		if (tranContentEl != null) {
			tranContentEl.parseMap(tSopMap);
		}
		// The element is added even when the code is unknown and the lookup gave null.
		tSopPackage.addElement(tranContentEl);
	}
	
	public void jason2TSopSysHead(TSopPackage tSopPackage,Map<String, Object> map ) throws Exception{
		TSopElement sysHead = getSysHeadTSopElement();
		if(sysHead != null){
			sysHead.parseMap(map);
		}
		tSopPackage.addElement(sysHead);
	}
	
	public void jason2TSopReqComm(TSopPackage tSopPackage,Map<String, Object> reqHead ,Map<String, Object> tranHeadMap) throws Exception{
		TSopElement reqComm = getReqCommTSopElement();
		if(reqComm != null){
			reqComm.parseMap(reqHead);
		}
		tSopPackage.addElement(reqComm);
		TSopElement tranHead = getTranHeadTSopElement();
		if(tranHead != null){
			tranHead.parseMap(tranHeadMap);
		}
		tSopPackage.addElement(tranHead);
	}
	
	public void jason2TSopRespComm(TSopPackage tSopPackage,Map<String, Object> respComm, Map<String, Object> respTran) throws Exception{
		TSopElement respCommEl = getRespCommTSopElement();
		if(respCommEl != null){
			respCommEl.parseMap(respComm);
		}
		tSopPackage.addElement(respCommEl);
		// A null respTran map skips the response transaction head entirely, as failure responses
		// need.
		if(respTran != null) {
			TSopElement respTranEl = getRespTranHeadTSopElement();
			if(respTranEl != null){
				respTranEl.parseMap(respTran);
			}
			tSopPackage.addElement(respTranEl);
		}
	}
	
	public void jason2TSopError(TSopPackage tSopPackage,Map<String, Object> map) throws Exception{
		TSopElement errTSopElement = getErrorBodyTSopElement();
		if(errTSopElement != null){
			errTSopElement.parseMap(map);
		}
		tSopPackage.addElement(errTSopElement);
	}
	
	// 封装结果包
	public ContentTSop getContentTSop(Map<String, Object> c_map) throws Exception{
		// 获得类型 交易码，
		String tSopJym = (String) c_map.get(TSOPTRANSCODETAG);
		String tSopType = (String) c_map.get(TSOPTRANSTYPETAG);
		if(tSopType == null){
			tSopType = TSOPTRANSTYPEREQUEST;
		}
		// 判断 成功
		String tSopSuccess = (String) c_map.get(TSOPTRANSSUCCESSTAG);
		// 构造 jasonPacket
		TSopPackage tSopPackage = new TSopPackage();
		tSopPackage.init();
		tSopPackage.setPropertys(this.tSopPackage.propertys);
		// jason2PackSysHead
		jason2TSopSysHead(tSopPackage, (Map<String, Object>)c_map.get(SYSHEAD));
		if(REQUESTEL.equalsIgnoreCase(tSopType)){
			// 依次放入报文
			jason2TSopReqComm(tSopPackage, (Map<String, Object>)c_map.get(REQUESTHEAD),(Map<String, Object>)c_map.get(TRANHEAD));
		}else if(RESPONSEEL.equalsIgnoreCase(tSopType)){
			jason2TSopRespComm(tSopPackage, (Map<String, Object>)c_map.get(RESPONSEHEAD),(Map<String, Object>)c_map.get(RESPTRANHEAD));
			String successVal = tSopPackage.getPropertyVal(SUCCESSVALTAG, SUCCESSVAL);
			// A null or missing success value never equals successVal, so such a response gets
			// only the error body and no transaction content.
			if(!successVal.equalsIgnoreCase(tSopSuccess)){
				jason2TSopError(tSopPackage, (Map<String, Object>)c_map.get(ERRORBODY));
				ContentTSop tsop = new ContentTSop();
				tsop.setTSopPackage(tSopPackage);
				return tsop;
			}
		}
		//拼装交易码
		jason2TSopContent(tSopPackage, tSopJym, tSopType, (Map<String, Object>)c_map.get(TRANCONTENT));
		ContentTSop tsop = new ContentTSop();
		tsop.setTSopPackage(tSopPackage);
		return tsop;
	}

	public boolean isDepthClone() {
		return isDepthClone;
	}

	public void setDepthClone(boolean isDepthClone) {
		this.isDepthClone = isDepthClone;
	}
	
	/**
	 * The field named by key in the system head is made optional before serializing, so the bytes
	 * can be produced while it is still empty. The change reaches the held package only when depth
	 * clone is off, since otherwise the lookup returns a copy.
	 */
	public byte[] toMacBytes(String key){
		TSopElement tSysHead = getSysHeadTSopElement();
		if(tSysHead != null){
			tSysHead.getChildEl(key).getField().setMust(false);
		}
		return tSopPackage.toBytes();
	}
	
	/**
	 * Marks the field required again and stores the value; with depth clone on both go to a copy,
	 * not to the held package.
	 */
	public void setMac(String key, String mac){
		TSopElement tSysHead = getSysHeadTSopElement();
		if(tSysHead != null){
			tSysHead.getChildEl(key).getField().setMust(true);
			tSysHead.setTSopField(key, mac);
		}
	}
	
	//获取tranContent
	public Map<String, Object> getTranTSopContent(String name){
		Map<String, Object> map = null;
		TSopElement tSopElement = tSopPackage.getElement(name);
		if(tSopElement != null){
			if(tSopElement.getChildEls().size() == 1){
				map = tSopElement.getChildEls().iterator().next().toMap();
			}else{
				map = tSopElement.toMap();
			}
		}
		return map;
	}
	
	
	//获取tranContent
	public Map<String, Object> getTranContent(){
		Map<String, Object> map = null;
		TSopElement tSopElement = tSopPackage.getElement(TRANCONTENT);
		if(tSopElement != null){
			if(tSopElement.getChildEls().size() == 1){
				map = tSopElement.getChildEls().iterator().next().toMap();
			}else{
				map = tSopElement.toMap();
			}
		}
		return map;
	} 
}
