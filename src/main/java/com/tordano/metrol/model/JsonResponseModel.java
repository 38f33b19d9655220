/*
 * Generic response envelope that pairs shop number, response code and message, and page total with
 * a detail payload of caller-chosen type T.
 */
package com.tordano.metrol.model;

public class JsonResponseModel<T> {
	public String shopNo;
	public String resp_code;
	public String resp_msg;
	public String turnPageTotalNum;
	public T response_detail;

	
	public T getResponse_detail() {
		return response_detail;
	}

	public void setResponse_detail(T response_detail) {
		this.response_detail = response_detail;
	}
	
	
}
