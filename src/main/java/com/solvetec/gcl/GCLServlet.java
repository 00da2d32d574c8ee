package com.solvetec.gcl;

import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.gcl.content.Content;
import com.solvetec.platform.Config;

/**
 * 消息驱动框架 <br>
 * GCL处理的主要方法包装类 <br>
 * 该类用于包装所有的用于处理消息的方法
 */
public abstract class GCLServlet {

	/**
	 * 父GCL
	 */
	private AbstractGCL gcl;

	/**
	 * 该实例的地址
	 */
	private String addr;

	/**
	 * 该实例的配置信息
	 */
	private Config config;

	/**
	 * 实例初始化
	 */
	public abstract void procInit();

	/**
	 * 请求处理
	 * 
	 * @param request
	 * @param response
	 * @throws ServiceException
	 */
	public abstract void procRequest(Request request, Response response)
			throws ServiceException;

	/**
	 * 驱动程序终止 释放资源 或者做一些清除的工作
	 */
	public void procStop() {

	}

	/**
	 * 发送请求到另一个Servlet
	 * 
	 * @param to
	 * @param content
	 * @return
	 * @throws ServiceException
	 */
	public Response sendRequestTo(String to, Content content)
			throws ServiceException {
		// addr is this servlet's own address, used as the sender. gcl and addr stay null until
		// init(...) is called, so sending before then throws NullPointerException.
		return gcl.sendRequest(addr, to, content);
	}

	/**
	 * 发送请求到另一个Servlet
	 * 
	 * @param to
	 * @param content
	 * @param config
	 * @return
	 * @throws ServiceException
	 */
	public Response sendRequestTo(String to, Content content, Config config)
			throws ServiceException {
		return gcl.sendRequest(addr, to, content, config);
	}

	/**
	 * 获取配置信息
	 * 
	 * @return
	 */
	public Config getConfig() {
		return config;
	}

	/**
	 * 该实例初始化
	 * 
	 * @param gcl
	 * @param addr
	 * @param config
	 */
	public void init(AbstractGCL gcl, String addr, Config config) {
		this.gcl = gcl;
		this.addr = addr;
		this.config = config;
	}
}
