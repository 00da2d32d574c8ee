/*
 * On initialization, reads the "to" address from the servlet config and sends one fixed content
 * map there through the shared GCL service client, printing any ServiceException. Requests and
 * stop are left empty.
 */
package com.solvetec.gcl.cifservice.sp.test;

import com.solvetec.gcl.GCLLocal.GCL;
import com.solvetec.gcl.GCLServlet;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.gcl.content.cmap.ContentMap;

public class MasterServlet extends GCLServlet{

	String to;
	
	@Override
	public void procInit() {
		to = getConfig().gets("to");
		try {
			ContentMap cMap = new ContentMap();
			cMap.set("mobile", "130000000000");
			cMap.set("mobiletype", "1");
			cMap.set("RespPk", "111");
			cMap.set("msg_fmt", 1);
			cMap.set("msg1", "111111111111");
			cMap.set("count", "1");
			// The sender address is passed as an empty string, and the returned reply is
			// discarded.
			GCL.getSC().sendRequest("", to, cMap);
		} catch (ServiceException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void procRequest(Request req, Response resp) {
	}

	@Override
	public void procStop() {
	}
	
	public static void main(String[] args) {
	}

}
