/*
 * Holds the framing settings that CommonCodec.setPpEntity copies into a codec: the layout switches
 * first and rdState, header size start, gap size middle, length field size len with encoding
 * lencode, radix datatype and padding fill, the length mode, conn, and the codec class name lib.
 */
package com.solvetec.gcl.cifservice.common;

public class PackPropertyEntity {
	
	/**
	 * Defaults to true, so a codec given this entity uses the header-first read unless first is
	 * set or this is cleared.
	 */
	boolean rdState=true;
	
	private int datatype;
	private boolean first ;
	private int start;
	int middle;
	private int len;
	private String fill;
	/**
	 * procLength reads this as H+L+C, L+C, C, or E+n and E-n; other values give 0.
	 */
	private String mode ;
	private String lib;
	private String conn ;
	private int lencode=0;
	
	public int getDatatype() {
		return datatype;
	}
	public void setDatatype(int datatype) {
		this.datatype = datatype;
	}
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	
	
	public String getConn() {
		return conn;
	}
	public void setConn(String conn) {
		this.conn = conn;
	}
	public String getLib() {
		return lib;
	}
	public void setLib(String lib) {
		this.lib = lib;
	}
	public boolean isFirst() {
		return first;
	}
	public void setFirst(boolean first) {
		this.first = first;
	}
	
	public int getStart() {
		return start;
	}
	public void setStart(int start) {
		this.start = start;
	}
	public int getMiddle() {
		return middle;
	}
	public void setMiddle(int middle) {
		this.middle = middle;
	}
	public int getLen() {
		return len;
	}
	public void setLen(int len) {
		this.len = len;
	}
	public String getFill() {
		return fill;
	}
	public void setFill(String fill) {
		this.fill = fill;
	}
	
	public int getLencode() {
		return lencode;
	}
	public void setLencode(int lencode) {
		this.lencode = lencode;
	}
	
	public boolean isRdState() {
		return rdState;
	}
	public void setRdState(boolean rdState) {
		this.rdState = rdState;
	}
	
	public static void main(String[] args) {
	}
}
