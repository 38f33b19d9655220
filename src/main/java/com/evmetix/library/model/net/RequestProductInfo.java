/*
 * Request body for the cloud.product call, selecting by card type and card code, both strings set
 * after construction.
 */
package com.evmetix.library.model.net;

public class RequestProductInfo extends JsonRequestModel {

	public String card_type;
	public String card_code;

	public RequestProductInfo(String appId, String terminalNo) {
		api_name = "cloud.product";
		app_id = appId;
		terminal_no = terminalNo;
	}

	public void setCard_type(String card_type) {
		this.card_type = card_type;
	}

	public void setCard_code(String card_code) {
		this.card_code = card_code;
	}
}
