/*
 * Acts as an echo service: init records its own address and the configured "to" entry, and
 * procRequest sends back the request's content unchanged. stop and isBusy do nothing.
 */
package com.solvetec.gcl.cifservice.longtcp.halfduplex.test;

import com.solvetec.gcl.GCLService;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.cifservice.common.ServiceException;

public class BankMasterTest extends GCLService {
	String from,to;
	
	public void init() {
		
		this.from = this.addr;
		this.to = this.config.gets("to");
	}

	public void stop() {
		
	}
	
	public void isBusy() {
		
	}

	public void procRequest(Request request, Response response) throws ServiceException {
		response.setContent(request.getContent());
		response.send();
	}

	

}
