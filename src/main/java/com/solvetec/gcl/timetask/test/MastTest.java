/*
 * Answers each request by printing its autoName entry to standard error and sending back a reply
 * whose recv entry is ok; start-up, stop and main do nothing.
 */
package com.solvetec.gcl.timetask.test;

import com.solvetec.gcl.GCLServlet;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.content.cmap.ContentMap;

public class MastTest extends GCLServlet {

    @Override
	public void procInit() {
	
	}

	@Override
	public void procRequest(Request requestData, Response responseData) {
		// The cast assumes the request content is a ContentMap.
		ContentMap request=(ContentMap)requestData.getContent();
		
		System.err.println(request.get("autoName"));
		
		ContentMap response=new ContentMap();
		response.set("recv", "ok");
		responseData.setContent(response);
		responseData.send();
	}

	@Override
	public void procStop() {


	}

	public static void main(String[] args) {
	}
}
