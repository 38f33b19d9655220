/*
 * Reply of the cloud.product call; result_list is kept as a string and not parsed here.
 */
package com.evmetix.library.model.net;

public class ResponseProductInfo {

	private String result_list;

	public String getResult_list() {
		return result_list;
	}

	public void setResult_list(String result_list) {
		this.result_list = result_list;
	}
}
