package com.solvetec.gcl.cifservice.common;

public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays 0 when the message-only constructor is used.
	 */
	private int ErrCode=0;
	public ServiceException(String string,int iErrCode){
		super(string);
		this.ErrCode=iErrCode;
	}
	public ServiceException(String string){
		super(string);
	}
	public ServiceException(String s, Throwable throwable, int iErrCode)
	{
		super(s, throwable);
		ErrCode = iErrCode;
	}
	
	public int getCode()
	{
		return this.ErrCode;
	}
}
