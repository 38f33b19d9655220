/*
 * Bank card binding request; BaseRequest.getJsonParams sends its public string fields as JSON
 * members named after the fields.
 */
package com.tordano.metrol.RequestModel;

/**
 * 绑定银行卡（开户）
 */
public class AddCardRequest extends BaseRequest {
	public String actionType;
	public String bankNo;
	public String customerId;
	public String accountNo;
	public String userName;
	public String phoneNo;
	public String certType;
	public String accountType;
	public String certNo;
	public String bankName;
}
