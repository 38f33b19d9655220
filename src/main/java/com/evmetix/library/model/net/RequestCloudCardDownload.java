/*
 * Request body for the cloud.download call. It names the user and card to fetch, the card model,
 * the install time and a device signature, on top of the inherited api name, app id and terminal
 * number.
 */
package com.evmetix.library.model.net;

import android.content.Context;

public class RequestCloudCardDownload extends JsonRequestModel {

	public String user_id;
	public String card_id;
	public String card_model;
	public String install_time;
	public String hard_sign;

	public RequestCloudCardDownload(String appId, String terminalNo) {
		api_name = "cloud.download";
		app_id = appId;
		terminal_no = terminalNo;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public void setCard_id(String card_id) {
		this.card_id = card_id;
	}

	public void setCard_model(String card_model) {
		this.card_model = card_model;
	}

	public void setInstall_time(String install_time) {
		this.install_time = install_time;
	}

	/**
	 * The signature is taken from a new HandInfo built on the given Context.
	 */
	public void setHard_sign(Context context) {
		hard_sign = new HandInfo(context).getSign();
	}
}
