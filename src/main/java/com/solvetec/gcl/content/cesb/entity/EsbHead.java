/*
 * Header section whose element name is fixed to Service_Header at construction. It holds constants
 * naming its command fields and response fields, plus the COMPLETE and FAIL text constants.
 * ContentEsbFactory builds the field lists, which are stored as ordinary children of this node.
 */
package com.solvetec.gcl.content.cesb.entity;

public class EsbHead extends EsbBase {
	
	public static final String HEAD_ELEMENT_NAME = "Service_Header";

	public static final String SERVICE_SN = "service_sn";
	public static final String SERVICE_ID = "service_id";
	public static final String REQUESTER_ID = "requester_id";
	public static final String BRANCH_ID = "branch_id";
	public static final String CHANNEL_ID = "channel_id";
	public static final String SERVICE_TIME = "service_time";
	public static final String VERSION_ID = "version_id";
	public static final String STATUS = "status";
	public static final String CODE = "code";
	public static final String DESC = "desc";
	public static final String REQUESTER_CODE = "requester_code";
	public static final String REQUESTER_DESC = "requester_desc";
	
	public static final String COMPLETE = "COMPLETE";
	public static final String FAIL = "FAIL";
	
	public EsbHead() {
		setName(HEAD_ELEMENT_NAME);
	}
}
