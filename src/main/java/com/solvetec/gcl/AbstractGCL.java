/*
 * Keeps the services registered with a hub, keyed by address, and drives their lifecycle.
 * addService(String, GCLService, Config) links a service back to this hub and stores it. start()
 * runs each service's init on its own thread, and stop() stops each service in turn. Subclasses
 * supply the request routing through the public services map.
 */
package com.solvetec.gcl;

import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.gcl.content.Content;
import com.solvetec.platform.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息处理中心抽象类
 */
public abstract class AbstractGCL
{
	public Map<String,GCLService> services=new HashMap<String,GCLService>();
	
	/**
	 * 发送一个请求
	 * @param from 发送方地址
	 * @param to 接收方地址
	 * @param content 消息内容
	 * @return 消息处理结果
	 * @throws ServiceException
	 */
	public abstract Response sendRequest(String from,String to,Content content)throws ServiceException;
	
	public abstract Response sendRequest(String from,String to,Content content,Config config)throws ServiceException;
	
	/**
	 * Returns 0 on every call, so every request that GCL builds carries id 0.
	 */
	public int allocMsgID()
	{
		return 0;
	}
	
	public void sendResponse(Response response)
	{
		
	}
	
	public void addService(String addr,Class<GCLServlet> clazz,Config config){
		
		
	}
	
	/**
	 * Sets isInited only after init returns, and GCL.sendRequest polls that flag before it routes
	 * a request.
	 */
	static class ThreadInit implements Runnable
	{
		private GCLService s;
		public ThreadInit(GCLService s)
		{
			this.s=s;
		}
		public void run()
		{
			s.init();
			s.isInited=true;
		}
	}
	
	public void start()
	{
		for(GCLService s:services.values())
		{
			new Thread(new ThreadInit(s)).start();
		}
	}

	/**
	 * 停止所有services
	 */
	public void stop()
	{
		for(GCLService s:services.values())
		{
			s.stop();
		}
	}
	
	public void addService(String addr,GCLService s,Config config) {
		s.gcl=this;
		s.addr=addr;
		s.config=config;
		// A second service under the same address replaces the first one in the map.
		services.put(addr, s);
	}


}
