/*
 * Holds one request that is waiting for its reply, and is shared by the requesting thread and the
 * reader or timer threads. Every field is volatile, so a value set on one thread is seen by the
 * others. The time and queue are only stored and returned here.
 */
package com.solvetec.gcl.cifservice.longtcp.halfduplex;

import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;

import edu.emory.mathcs.backport.java.util.concurrent.BlockingDeque;

/**
 * 等待应答的消息, 由请求线程与读线程/定时器线程共用
 */
public class Message
{
	private volatile Request request;
	private volatile Response response;
	private volatile long currtime;
	private volatile BlockingDeque block;

	public Request getRequest()
	{
		return request;
	}

	public void setRequest(Request request)
	{
		this.request = request;
	}

	public Response getResponse()
	{
		return response;
	}

	public void setResponse(Response response)
	{
		this.response = response;
	}

	public long getCurrtime()
	{
		return currtime;
	}

	public void setCurrtime(long currtime)
	{
		this.currtime = currtime;
	}

	public BlockingDeque getBlock()
	{
		return block;
	}

	public void setBlock(BlockingDeque block)
	{
		this.block = block;
	}
}
