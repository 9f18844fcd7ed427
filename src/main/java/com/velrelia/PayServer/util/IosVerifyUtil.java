/*
 * Posts receipt data to a receipt verification endpoint and fetches a URL over HTTPS, returning
 * each response body as a string. Both network methods build an SSLContext with the JVM's default
 * key and trust managers, open an HttpsURLConnection and read the reply line by line. buyAppVerify
 * returns null on any exception, while https returns null only if it fails before its buffer
 * exists. getBASE64 is a separate helper that encodes a string's bytes.
 */
package com.velrelia.PayServer.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * 
 * 向itunes服务器发送验证信息的类，在哪一台服务器上都无所谓，无需特殊网络地址挂服务也可以
 *
 */
public class IosVerifyUtil {

	static Logger logger = Logger.getLogger(IosVerifyUtil.class);

	/**
	 * Both endpoints are read from system properties once, at class initialization, so later
	 * property changes have no effect.
	 */
	private static final String url_sandbox = System.getProperty("ios.sandboxUrl", "https://sandbox.itunes.apple.com/verifyReceipt");
	private static final String url_verify = System.getProperty("ios.verifyUrl", "https://buy.itunes.apple.com/verifyReceipt");

	/**
	 * 调用itunes服务器，进行验证购买
	 *
	 * @param receiptData
	 *            收据数据字符串
	 * @param type
	 *            0沙箱环境 其他为生产环境
	 * @return 验证结果，请求异常时为null
	 */
	public static String buyAppVerify(String receiptData, int type) {
		String url = "";
		// A type of 0 selects the sandbox; any other value, such as 1 or -1, selects production.
		if (type == 0) {
			url = url_sandbox;
		} else {
			url = url_verify;
		}
		String verifyResult = "";
		SSLContext sc;
		try {
			sc = SSLContext.getInstance("SSL");
			// Null managers make the context use the JVM's default key and trust managers.
			sc.init(null, null, new SecureRandom());
			URL realUrl = new URL(url);
			HttpsURLConnection conn = (HttpsURLConnection) realUrl
					.openConnection();
			conn.setSSLSocketFactory(sc.getSocketFactory());
			conn.setRequestMethod("POST");
			conn.setRequestProperty("content-type", "text/json");
			conn.setRequestProperty("Proxy-Connection", "Keep-Alive");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			BufferedOutputStream out = new BufferedOutputStream(
					conn.getOutputStream());
			// receiptData is inserted without escaping, so it must already be valid inside a JSON
			// string, such as Base64 text.
			String str = String.format(Locale.CHINA,
					"{\"receipt-data\":\"%s\"}", receiptData);
			// getBytes uses the platform default charset.
			out.write(str.getBytes());
			out.flush();
			// 发送
			InputStream is = conn.getInputStream();
			BufferedReader bufferReader = new BufferedReader(
					new InputStreamReader(is));
			String temp = null;
			StringBuffer buffer = new StringBuffer();
			// readLine strips line terminators, so a multi-line reply is joined into one line.
			while ((temp = bufferReader.readLine()) != null) {
				buffer.append(temp);
			}
			verifyResult = buffer.toString();
			logger.info("请求OK:" + buffer.toString());
		} catch (Exception e) {
			logger.info("请求苹果服务器异常,异常信息为:" + e.getMessage());
			e.printStackTrace();
			// Returning null, not the empty string used for an empty body, marks a failed request.
			return null;
		}
		return verifyResult;
	}

	/**
	 * 以BASE64编码方式进行编码
	 *
	 * @param orderBase64 待编码的字符串
	 * @return 编码后的字符串
	 */
	public static String getBASE64(String orderBase64) {
		// A null argument throws NullPointerException here; the bytes use the platform default
		// charset.
		byte[] b = orderBase64.getBytes();
		String s = null;
		if (b != null) {
			s = Base64.getEncoder().encodeToString(b);
		}

		return s;
	}

	/**
	 * 向苹果请求数据的方法
	 *
	 * @param url 请求地址
	 * @return 响应内容，请求失败时为null
	 */
	public static String https(String url) {

		// If a failure happens before the buffer is created, the method returns null; a failure
		// while reading returns the text read so far.
		StringBuffer sb = null;
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new SecureRandom());
			SSLSocketFactory ssf = sc.getSocketFactory();
			URL realUrl = new URL(url);
			HttpsURLConnection conn = (HttpsURLConnection) realUrl
					.openConnection();
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setSSLSocketFactory(ssf);
			conn.connect();
			InputStream ins = conn.getInputStream();
			// The reply is decoded as UTF-8, unlike buyAppVerify, which uses the default charset.
			InputStreamReader isr = new InputStreamReader(ins, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			sb = new StringBuffer();
			String temp = null;
			while ((temp = br.readLine()) != null) {
				sb.append(temp);
			}
		} catch (Exception ex) {
			logger.info(ex.getMessage());
			ex.printStackTrace();
		}
		return sb == null ? null : sb.toString();
	}

}
