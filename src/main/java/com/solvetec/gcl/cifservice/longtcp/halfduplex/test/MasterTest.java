/*
 * Acts as a load generator. init reads its own address and the "to" target from config, then
 * starts four threads. Each thread sends numbered string requests to that target through
 * gcl.sendRequest and prints every reply to stderr. procRequest, stop and isBusy do nothing.
 */
package com.solvetec.gcl.cifservice.longtcp.halfduplex.test;

import com.solvetec.gcl.GCLService;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.gcl.content.cstr.ContentStr;

import java.text.SimpleDateFormat;

public class MasterTest extends GCLService {
	String from,to;
	
	public void init() {
		this.from = this.addr;
		this.to = this.config.gets("to");
		
		(new Thread(new ThreadTest("a",1000), "t1")).start();
		(new Thread(new ThreadTest("b",1000), "t1")).start();
		(new Thread(new ThreadTest("d",1000), "t1")).start();
		(new Thread(new ThreadTest("e",1000), "t1")).start();
	}
	
	class ThreadTest implements Runnable {
		String prefix;
		long sleep;
		
		public ThreadTest(String prefix,long sleep) {
			this.prefix=prefix;
			this.sleep=sleep;
		}
		
		@Override
		public void run() {
			// a failed request is retried with the same counter value
			int i=0;
			while(true) {
				try {
					// Payload is prefix, counter and fixed suffix; for prefix "a" and i 12 this gives
					// "a1200000000004".
					String content=prefix+i+"00000000004";
					ContentStr cstr=new ContentStr();
					cstr.setStr(content);
					Response r=gcl.sendRequest(from, to, cstr);
					// The reply content must be a ContentStr; otherwise the ClassCastException is
					// caught below and the same counter is sent again.
					System.err.println(((ContentStr)r.getContent()).getStr());
					// The counter advances only after a reply is printed, so each thread completes
					// counters 0 to 9999 and then ends.
					if (++i==10000) return;
					if (i%10000==0) Thread.sleep(sleep);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	final SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");  
	final SimpleDateFormat sdf1=new SimpleDateFormat("MMddHHmmss");  

	public void isBusy() {
		
	}

	
	public void procRequest(Request request, Response response) throws ServiceException {
	
		
	}

	public void stop() {
		
	}

	public static void main(String[] args) {
		
	}
	
	
	
	
	
}
