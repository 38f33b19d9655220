/*
 * Data-only request type with three public String fields and no behaviour of its own.
 */
package com.tordano.metrol.RequestModel;

/**
 * 校验支付密码
 */
public class VerifyPWReq extends BaseRequest {
	public String actionType;
	public String customerId;
	public String tranPassword;
}
