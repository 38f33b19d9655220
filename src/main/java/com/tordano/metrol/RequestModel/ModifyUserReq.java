/*
 * Data-only request type with four public String fields and no methods of its own.
 */
package com.tordano.metrol.RequestModel;

/**
 * 修改用户信息（默认支付方式）
 */
public class ModifyUserReq extends BaseRequest {
	public String actionType;
	public String tranWay;
	public String tranAccount;
	public String customerId;
}
