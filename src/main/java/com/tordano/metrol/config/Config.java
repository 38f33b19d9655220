/*
 * Holds shared, mutable static settings for the whole process. The first five fields start as
 * null, so readers get null until some code assigns them. The remaining fields start with preset
 * string values.
 */
package com.tordano.metrol.config;

public class Config {
	public static String merchantNum;
	public static String terminalNo;
	public static String requestUrl;// 请求地址
	public static String key;
	public static String appId;
	//微信的请求地址
	public static String wxreqUrl;
	public static String APP_ID = "YOUR_WECHAT_APP_ID";// 微信的KEY
	public static String appkey="YOUR_APP_KEY";//appKey
	public static String appsecret="YOUR_APP_SECRET";// 与客户端的通信密钥
	public static String metroUrl="https://api.metro.example/api/u/get";
}
