package com.tordano.metrol.RequestModel;

/**
 * 订单支付状态查询（发往Config.wxreqUrl），调用方不设交易码
 */
public class OrderStatusQryReq extends BaseRequest {
	public String orderId;

	public OrderStatusQryReq() {
		tranCode = "order_status_query";
	}
}
