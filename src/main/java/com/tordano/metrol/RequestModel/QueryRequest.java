/*
 * Data-only request type: four public String fields over BaseRequest, set directly by callers.
 */
package com.tordano.metrol.RequestModel;

/**
 * 查询账户、卡列表或银行列表
 */
public class QueryRequest extends BaseRequest {
	public String customerId;
	public String queryType;
	public String pageFlag;
	public String queryFlag;
}
