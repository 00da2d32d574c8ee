/*
 * Sends a fixed content map to the configured "to" address once during init and again on each
 * incoming request. After each send it prints the reply's stat and errmsg fields to standard
 * error. init must run before procRequest, because it sets the from and to fields that procRequest
 * reuses.
 */
package com.solvetec.gcl.cifservice.sp.test;

import com.solvetec.gcl.GCLService;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.gcl.content.cmap.ContentMap;

import java.text.SimpleDateFormat;

public class MasterTest extends GCLService{

	String from;
	String to;
	
	@Override
	public void init() {
		// addr is this service's own address, which both sends use as the sender.
		from = this.addr;
		to = config.gets("to");
		Response reply;
		try {
			ContentMap cMap = new ContentMap();
			cMap.set("mobile", "130000000000");
			cMap.set("mobiletype", "1");
			cMap.set("RespPk", "111");
			cMap.set("msg_fmt", 1);
			cMap.set("msg1", "111111111111");
			cMap.set("count", "1");
			reply = gcl.sendRequest(from, to, cMap);
			ContentMap replyMap = (ContentMap) reply.getContent();
			// If the reply has no "stat" entry, toString throws a NullPointerException. errmsg is
			// cast, so it must be a String or absent.
			String stat = replyMap.get("stat").toString();
			String errmsg = (String) replyMap.get("errmsg");
			System.err.println("stat="+stat+" errmsg="+errmsg);
		} catch (ServiceException e) {
			e.printStackTrace();
		}
	}
	
	final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	final SimpleDateFormat sdf1 = new SimpleDateFormat("MMddHHmmss");


	@Override
	public void isBusy() {
		
	}

	@Override
	public void procRequest(Request req, Response resp) throws ServiceException {
		Response reply;
			ContentMap cMap = new ContentMap();
			cMap.set("mobile", "130000000000");
			cMap.set("mobiletype", "1");
			cMap.set("RespPk", "111");
			cMap.set("msg_fmt", 1);
			cMap.set("msg1", "111111111111");
			cMap.set("count", "1");
			// Unlike in init, a ServiceException here goes to the caller instead of being printed.
			reply = gcl.sendRequest(from, to, cMap);
			ContentMap replyMap = (ContentMap) reply.getContent();
			String stat = replyMap.get("stat").toString();
			String errmsg = (String) replyMap.get("errmsg");
			System.err.println("stat="+stat+" errmsg="+errmsg);
	}

	@Override
	public void stop() {
		
	}
	
	
	public static void main(String[] args) {
	}

}
