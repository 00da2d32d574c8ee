/*
 * Routes each request synchronously to a registered service through one shared instance created
 * when the class loads. Each sendRequest builds a Request stamped with an id and this hub, then
 * waits until start() has set the target's isInited flag. It then calls the service's procRequest
 * on the caller's thread and returns the filled Response. An unknown address raises a
 * ServiceException with code 4.
 */
package com.solvetec.gcl.GCLLocal;

import com.solvetec.gcl.AbstractGCL;
import com.solvetec.gcl.GCLService;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.gcl.content.Content;
import com.solvetec.platform.Config;
import com.solvetec.platform.Util;

/**
 * 事件驱动框架 <br>
 * GCL核心主实现
 */
public class GCL extends AbstractGCL {

	private GCL() {

	}

	/**
	 * Created eagerly, and the private constructor keeps it the only instance.
	 */
	private static GCL sc = new GCL();

	/**
	 * 获取消息驱动框架
	 * 
	 * @return GCL的唯一实列
	 */
	public static GCL getSC() {
		return sc;
	}

	/* 
	 *  发送消息请求到相应的服务
	 *	@param from
	 *		源地址	
	 *	@param to
	 *		目标地址
	 *	@param content 
	 *		请求内容
	 *	@throw ServiceException
	 * */
	public Response sendRequest(String from, String to, Content content)
			throws ServiceException {
		Request request = new Request(from, to, content);
		request.id = allocMsgID();
		request.sc = this;
		if (services.containsKey(to)) {
			GCLService s = services.get(to);
			// Polls every 10 ms until the service's init has finished under start(); if init never
			// returns, the caller keeps waiting here.
			while (!s.isInited)
				Util.sleep(10);
			Response response = new Response(request);
			s.procRequest(request,response);
			return response;
		}
		throw new ServiceException("can't handle request to " + to, 4);
	}

	/* 
	 *  发送消息请求到相应的服务
	 *	@param from
	 *		源地址	
	 *	@param to
	 *		目标地址
	 *	@param content 
	 *		请求内容
	 * 	@param config
	 *  	配置文件
	 *	@throw ServiceException
	 * 
	 * */
	public Response sendRequest(String from, String to, Content content,
			Config config) throws ServiceException {
		// Same path as the three-argument form, except the per-request Config travels on the
		// Request.
		Request request = new Request(from, to, content, config);
		request.id = allocMsgID();
		request.sc = this;
		if (services.containsKey(to)) {
			GCLService s = services.get(to);
			while (!s.isInited)
				Util.sleep(10);
			Response response = new Response(request);
			s.procRequest(request,response);
			return response;
		}
		throw new ServiceException("can't handle request to " + to, 4);
	}
}
