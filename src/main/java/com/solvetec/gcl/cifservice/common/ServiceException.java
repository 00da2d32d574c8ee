/*
 * Checked exception with an optional integer error code, which stays 0 when the message-only
 * constructor is used.
 */
package com.solvetec.gcl.cifservice.common;

public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private int ErrCode=0;
	public ServiceException(String message,int iErrCode){
		super(message);
		this.ErrCode=iErrCode;
	}
	public ServiceException(String message){
		super(message);
	}
	public ServiceException(String message, Throwable cause, int iErrCode)
	{
		super(message, cause);
		ErrCode = iErrCode;
	}
	
	public int getCode()
	{
		return this.ErrCode;
	}
}
