/*
 * Echo servlet that copies each request's content into its response and sends it back.
 */
package com.solvetec.gcl.content.jxfbx.test;

import com.solvetec.gcl.GCLServlet;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;

public class MasterServletListen extends GCLServlet{
	
	String to;
	
	@Override
	public void procInit() {
		to = getConfig().gets("to");
	}

	@Override
	public void procRequest(Request request, Response response) {
		
		try {
			// Exceptions are only printed, so a failed echo leaves the caller without a reply.
			response.setContent(request.getContent());
			response.send();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void procStop() {
		
	}
}
