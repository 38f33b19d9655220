/*
 * Data-only request type adding the account and customer identifiers to BaseRequest; no behaviour.
 */
package com.tordano.metrol.RequestModel;

/**
 * 删除绑定的卡
 */
public class DeleteCardReq extends BaseRequest {
	public String accountNo;
	public String customerId;
}
