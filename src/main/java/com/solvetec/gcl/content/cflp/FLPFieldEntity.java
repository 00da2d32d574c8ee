/*
 * Describes one field of an FLP layout: its name, length, fill text, alignment, description, type
 * and whether it is required, with child fields for nested groups. Unset, length is 0, texts are
 * empty, required is false and the child list is empty, but the name is null.
 */
package com.solvetec.gcl.content.cflp;

import java.util.ArrayList;

public class FLPFieldEntity {
	private String FldName;
	private int FldLen = 0;
	private String FldFill = "";
	private String FldAlign = "";
	private String FldDesc = "";
	private String Type = "";
	private boolean IsMust = false;
	private ArrayList<FLPFieldEntity> FldChild = new ArrayList<FLPFieldEntity>();

	public String getType() {
		return this.Type;
	}

	public void setType(String type) {
		this.Type = type;
	}

	/**
	 * Returns the live list, so callers may add children in place; setFldChild swaps the
	 * reference.
	 */
	public ArrayList<FLPFieldEntity> getFldChild() {
		return this.FldChild;
	}

	public void setFldChild(ArrayList<FLPFieldEntity> fldChild) {
		this.FldChild = fldChild;
	}

	public String getFldName() {
		return this.FldName;
	}

	public void setFldName(String fldName) {
		this.FldName = fldName;
	}

	public int getFldLen() {
		return this.FldLen;
	}

	public void setFldLen(int fldLen) {
		this.FldLen = fldLen;
	}

	public String getFldFill() {
		return this.FldFill;
	}

	public void setFldFill(String fldFill) {
		this.FldFill = fldFill;
	}

	public String getFldAlign() {
		return this.FldAlign;
	}

	public void setFldAlign(String fldAlign) {
		this.FldAlign = fldAlign;
	}

	public String getFldDesc() {
		return this.FldDesc;
	}

	public void setFldDesc(String fldDesc) {
		this.FldDesc = fldDesc;
	}

	public boolean getIsMust() {
		return this.IsMust;
	}

	public void setIsMust(boolean isMust) {
		this.IsMust = isMust;
	}
}
