/*
 * Carries the reply to one Request: a handler sets its content, and its from and to are the
 * request's addresses swapped so the reply points back at the sender. When a completion queue is
 * attached, finish pushes a marker into it to release the waiting caller. send marks the response
 * as sent and hands it to the hub's sendResponse.
 */
package com.solvetec.gcl;

import com.solvetec.gcl.content.Content;

import edu.emory.mathcs.backport.java.util.concurrent.LinkedBlockingDeque;

/**
 * 接口返回 若消息应答，则调用response方法
 */
public class Response
{
	Request request;
	Content content;
	boolean isSent=false;
	LinkedBlockingDeque qresponse;
	
	public void setQresponse(LinkedBlockingDeque qresponse)
	{
		this.qresponse=qresponse;
	}
	
	public Response()
	{
		
	}
	
	public Response(Request request)
	{
		this.request=request;
	}
	
	/**
	 * 发送消息
	 */
	public void send()
	{
		isSent=true;
		request.sc.sendResponse(this);
	}
	
	public boolean isSent()
	{
		return isSent;
	}
	
	public void setContent(Content content)
	{
		this.content=content;
	}
	
	public Content getContent()
	{
		return content;
	}
	
	/**
	 * 获取消息发送方
	 * @return 消息请求方的地址(返回的消息的接收者地址)
	 */
	public String getFrom()
	{
		return request.to;
	}
	
	/**
	 * 获取消息接收方
	 * @return 消息接收方
	 */
	public String getTo()
	{
		return request.from;
	}
	
	public void finish()
	{
		if(qresponse!=null)
			qresponse.push(new Object());
	}
	
	public void finish(Object none)
	{
		if(qresponse!=null)
			qresponse.push(none);
	}
}
