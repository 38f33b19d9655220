/*
 * Request body for the cloud.consume call, naming the card and user and carrying transFile. The
 * constructor fixes the api name, app id and terminal number.
 */
package com.evmetix.library.model.net;

public class RequestCloudCousume extends JsonRequestModel {

	public String card_id;
	public String user_id;
	public String transFile;

	public RequestCloudCousume(String appId, String terminalNo) {
		api_name = "cloud.consume";
		app_id = appId;
		terminal_no = terminalNo;
	}

	public void setCard_id(String card_id) {
		this.card_id = card_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public void setTransFile(String transFile) {
		this.transFile = transFile;
	}
}
