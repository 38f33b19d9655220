/*
 * Data-only request type pairing a mobile number with a check code, both public Strings.
 */
package com.tordano.metrol.RequestModel;

/**
 * 校验短信验证码
 */
public class VerifyRequest extends BaseRequest {
	public String mobileNo;
	public String checkCode;
}
