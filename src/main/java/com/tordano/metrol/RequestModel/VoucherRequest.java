/*
 * Data-only request type with seven public String fields; the transfer amount is held as text like
 * every other field here.
 */
package com.tordano.metrol.RequestModel;

/**
 * 充值或补值
 */
public class VoucherRequest extends BaseRequest {
	public String customerId;
	public String accountNo;
	public String payAccountNo;
	public String transferAmount;
	public String actionFlag;
	public String payChannel;
	public String rechargeFlowNo;
}
