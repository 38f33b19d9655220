/*
 * Data-only request type adding two public String fields to BaseRequest, with no behaviour.
 */
package com.tordano.metrol.RequestModel;

/**
 * 校验用户是否已注册
 */
public class CheckAccountRequest extends BaseRequest {
	public String checkType;
	public String checkValue;
}
