/*
 * Data-only request type adding four public String fields to BaseRequest, with no methods.
 */
package com.tordano.metrol.RequestModel;

/**
 * 发送短信验证码
 */
public class SMSRequest extends BaseRequest {
	public String mobileNo;
	public String actionFlag;
	public String accountNo;
	public String bankName;
}
