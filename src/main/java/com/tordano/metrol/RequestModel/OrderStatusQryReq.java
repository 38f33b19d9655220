/*
 * Data-only request type with a single public orderId field added to BaseRequest.
 */
package com.tordano.metrol.RequestModel;

/**
 * 订单支付状态查询（发往Config.wxreqUrl），不带交易码
 */
public class OrderStatusQryReq extends BaseRequest {
	public String orderId;
}
