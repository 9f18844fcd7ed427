/*
 * Holds one integer result code, set by the constructor.
 */
package com.velrelia.PayServer.data;

public class HuaWeiResultVo {
	public int result;
	public HuaWeiResultVo(int result)
	{
		this.result = result;
	}
}
