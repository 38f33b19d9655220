/*
 * Data-only request type with five public String fields and no logic of its own, on top of
 * BaseRequest.
 */
package com.tordano.metrol.RequestModel;

/**
 * 云账户交易记录查询（分页）
 */
public class BillReqModel extends BaseRequest {
	public String accountNo;
	public String customerId;
	public String pageFlag;
	public String turnPageBeginPos;
	public String turnPageShowNum;
}
