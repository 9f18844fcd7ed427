/*
 * Holds a shared UTF-8 Charset as the default, plus one encoder and one decoder made from it at
 * class load.
 */
package com.velrelia.PayServer.util;

import java.nio.charset.Charset;

public class KernelCharset 
{
	public static final Charset UTF8 = Charset.forName("UTF-8");
	public static final Charset DEFAULT = UTF8;
	public static final Object DEFAULT_ENCODER = DEFAULT.newEncoder();
	public static final Object DEFAULT_DECODER = DEFAULT.newDecoder();
}
