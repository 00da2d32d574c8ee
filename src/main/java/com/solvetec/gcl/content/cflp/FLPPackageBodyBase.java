/*
 * Holds one body layout: its attributes, its request and response field lists with their cached
 * total widths, and the bank code it applies to. The widths are recomputed only through setReqFlds
 * and setRespFlds, so a layout built with just the constructor reports width 0 for both lists.
 */
package com.solvetec.gcl.content.cflp;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 报文体的基本结构
 */
public class FLPPackageBodyBase {
	/**交易码配置*/
	private String TrandCode;
	/** body属性值*/
	private HashMap<String,String> BodyAtts; 
	/** 配置的请求域*/
	private ArrayList<FLPFieldEntity> ReqFlds;
	/** 配置的响应域*/
	private ArrayList<FLPFieldEntity> RespFlds ;
	/** 请求域长度*/
	private int reqFldsLen;
	/** 响应域长度*/
	private int respFldsLen;
	/** 是否为某行专用交易*/	
	private String BankJgm = new String();
	
	public FLPPackageBodyBase(){
		BodyAtts = new HashMap<String,String>();
		ReqFlds = new ArrayList<FLPFieldEntity>();
		RespFlds = new ArrayList<FLPFieldEntity>();
	}

	public String getTrandCode() {
		return TrandCode;
	}

	public void setTrandCode(String trandCode) {
		TrandCode = trandCode;
	}

	public HashMap<String, String> getBodyAtts() {
		return BodyAtts;
	}

	public void setBodyAtts(HashMap<String, String> bodyAtts) {
		BodyAtts = bodyAtts;
	}

	public ArrayList<FLPFieldEntity> getReqFlds() {
		return ReqFlds;
	}

	public void setReqFlds(ArrayList<FLPFieldEntity> reqFlds) {
		ReqFlds = reqFlds;
		// The cached width reflects only the list as passed here; fields added to the returned
		// list afterwards leave it unchanged.
		this.setReqFldsLen(this.FldsLen(reqFlds));
	}

	public ArrayList<FLPFieldEntity> getRespFlds() {
		return RespFlds;
	}

	public void setRespFlds(ArrayList<FLPFieldEntity> respFlds) {
		RespFlds = respFlds;
		this.setRespFldsLen(this.FldsLen(respFlds));
	}

	public int getReqFldsLen() {
		return reqFldsLen;
	}

	public void setReqFldsLen(int reqFldsLen) {
		this.reqFldsLen = reqFldsLen;
	}

	public int getRespFldsLen() {
		return respFldsLen;
	}

	public void setRespFldsLen(int respFldsLen) {
		this.respFldsLen = respFldsLen;
	}
	/**
	 * 字段长度
	 * @param Flds
	 * @return
	 */
	public int FldsLen(ArrayList<FLPFieldEntity> Flds){
		// Sums the configured widths, for example 4, 6 and 10 give 20; list records that follow a
		// count field are not included.
		int fldLen = 0;
		for(int i=0;i<Flds.size();i++){
			FLPFieldEntity entity = Flds.get(i);
			fldLen+=entity.getFldLen();
		}
		return fldLen;
	}
	
	public void setBankJgm(String bankJgm) {
		// Null or empty input is ignored and the previous value is kept; the initial empty string
		// marks the layout as bank-neutral.
		if(bankJgm != null && !"".equals(bankJgm)){
			BankJgm = bankJgm;
		}
	}
	
	public boolean isExistBankJgm(String bankJgm){
		// A substring test, so one layout can list several bank codes in a single string.
		return BankJgm.contains(bankJgm);
	}
	
	public String getBankJgm(){
		return BankJgm;
	}
	
	public boolean isBankJgmEmpty(){
		return BankJgm == null || "".equals(BankJgm);
	}
}
