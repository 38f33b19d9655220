/*
 * Request body for the cloud.record call: card and user, with count and page passed as strings.
 * The constructor fixes the api name, app id and terminal number.
 */
package com.evmetix.library.model.net;

public class RequestCloudRecord extends JsonRequestModel {

	public String card_id;
	public String count;
	public String page;
	public String user_id;

	public RequestCloudRecord(String appId, String terminalNo) {
		api_name = "cloud.record";
		app_id = appId;
		terminal_no = terminalNo;
	}

	public void setCard_id(String card_id) {
		this.card_id = card_id;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
}
