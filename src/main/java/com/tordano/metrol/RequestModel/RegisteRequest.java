/*
 * Data-only request type with seven public String fields for registration and no logic of its own.
 */
package com.tordano.metrol.RequestModel;

/**
 * 注册
 */
public class RegisteRequest extends BaseRequest {
	public String mobileNo;
	public String userId;
	public String userName;
	public String appCode;
	public String appName;
	public String areaCode;
	public String password;
}
