/*
 * Plain result holder with a message, a status code and an optional data string.
 */
package com.velrelia.PayServer.data;

public class ANHMResultVo {
	public String message;
	public int statusCode;
	public String data;
	public ANHMResultVo( String message, String data, int statusCode )
	{
		this.message=message;
		this.statusCode =statusCode;
		this.data =data;
	}
	
	/**
	 * Leaves data null.
	 */
	public ANHMResultVo( String message, int statusCode )
	{
		this.message=message;
		this.statusCode =statusCode;
	}
}
