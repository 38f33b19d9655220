/*
 * Request body for the cloud.init call, with a user name and device details. setHard_info fills
 * the device details as JSON from HandInfo.
 */
package com.evmetix.library.model.net;

import android.content.Context;

public class RequestCloudInit extends JsonRequestModel {

	public String user_name;
	public String hard_info;

	public RequestCloudInit(String appId, String terminalNo) {
		api_name = "cloud.init";
		app_id = appId;
		terminal_no = terminalNo;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public void setHard_info(Context context) {
		hard_info = new HandInfo(context).toJson();
	}
}
