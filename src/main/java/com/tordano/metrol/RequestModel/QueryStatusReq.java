/*
 * Request type whose constructor presets the inherited tranCode, so callers need not set it.
 */
package com.tordano.metrol.RequestModel;

/**
 * 查询地铁卡未完成的补扣，调用方不设交易码
 */
public class QueryStatusReq extends BaseRequest {
	public String cardId;
	public String customerId;

	public QueryStatusReq() {
		tranCode = "pay_action_000014";
	}
}
