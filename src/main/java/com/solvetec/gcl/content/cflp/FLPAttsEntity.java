/*
 * A name and a string value; the codec uses getValue of attsMap entries as head keys.
 */
package com.solvetec.gcl.content.cflp;

public class FLPAttsEntity {
	private String AttName;
	private String Value;

	public String getAttName() {
		return AttName;
	}

	public void setAttName(String attName) {
		AttName = attName;
	}

	public String getValue() {
		return Value;
	}

	public void setValue(String value) {
		Value = value;
	}
}
