/*
 * Carries one request from a sender address to a receiver address with its content and a Config;
 * the three-argument constructor supplies a new empty Config, the four-argument one stores
 * whatever it is given.
 */
package com.solvetec.gcl;

import com.solvetec.gcl.content.Content;
import com.solvetec.platform.Config;

/**
 * 消息请求 <br>
 * 由GCL发往目标服务, 目标服务通过Response应答
 */
public class Request
{
	/** 发送方地址 */
	public String from;
	/** 接收方地址 */
	public String to;
	/** 消息ID */
	public int id;
	/** 处理本请求的消息中心 */
	public AbstractGCL sc;
	Content content;
	Config cfg;

	public Request(String from, String to, Content content)
	{
		this(from, to, content, new Config());
	}

	public Request(String from, String to, Content content, Config cfg)
	{
		this.from = from;
		this.to = to;
		this.content = content;
		this.cfg = cfg;
	}

	public Content getContent()
	{
		return content;
	}

	/**
	 * 请求配置, 不为null
	 */
	public Config getCfg()
	{
		return cfg;
	}
}
