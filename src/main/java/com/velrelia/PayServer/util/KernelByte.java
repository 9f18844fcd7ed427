/*
 * Reads and writes 32-bit ints as four little-endian bytes in a byte array, and copies byte
 * ranges. getLength and setLength use the same order, so a written value reads back unchanged.
 */
package com.velrelia.PayServer.util;

public class KernelByte {
	
	/**
	 * Bytes off to off+3 must exist. For example, bytes 0x10, 0x00, 0x00, 0x00 give 16.
	 */
	public static int getLength(byte[] data, int off)
	{
    	// 按小端序读取4个字节；每个字节先& 0xff转成无符号int，再左移后相加

		return (data[off++]&0xff) + ((data[off++]&0xff) << 8)
			+ ((data[off++]&0xff) << 16) + ((data[off++]&0xff) << 24);
	}
	
	public static void setLength(byte[] data, int off, int len)
	{
		data[off++] = (byte)len;
		data[off++] = (byte)(len >> 8);
		data[off++] = (byte)(len >> 16);
		data[off++] = (byte)(len >> 24);
	}
	
	public static byte[] getLengthBytes(int len)
	{
		byte[] lengthBytes = new byte[4];
		//setLength的格式，写的时候，按什么格式写，回读也必须按照该格式回读，不然，就乱了
		setLength(lengthBytes, 0, len);
		return lengthBytes;
	}
	
	/**
	 * A len of zero or less copies nothing.
	 */
	public static void copy(byte[] src, byte[] dst, int src_offset, int dst_offset, int len)
	{
		while (len > 0)
		{
			dst[dst_offset++] = src[src_offset++];
			len--;
		}
	}
}
