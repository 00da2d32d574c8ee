package com.solvetec.gcl;

import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.platform.Config;

/**
 * 消息处理中心服务支持类<br>
 * 消息处理服务最底层，<br>
 * 它提供一个统一的处理接口、负载控制处理<br>
 */
public abstract class GCLService
{
    /**
     * App地址
     */
	public String addr;

    /**
     * 父GCL接口
     */
	public AbstractGCL gcl;

    /**
     * 配置文件（从GCL传过来的）
     */
	public Config config;

    /**
     * 此服务是否完成了初始化
     * 只有初始化完成才能接受请求
     */
	public boolean isInited = false;

	/**
	 * 初始化工具类设置。
	 *
	 */
	public abstract void init();

	/**
	 * 处理请求。
	 * */
	public abstract void procRequest(Request request,Response response)
			throws ServiceException;

    /**
     * 判断事务是否已经完成
     */
	public abstract void isBusy();


    /**
     * 停止
     */
	public abstract void stop();
}
