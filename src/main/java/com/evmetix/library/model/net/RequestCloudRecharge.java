/*
 * Request body for the cloud.recharge call. It names the user and card and carries transInfo, plus
 * a device signature that setHard_sign takes from HandInfo for the given Context.
 */
package com.evmetix.library.model.net;

import android.content.Context;

public class RequestCloudRecharge extends JsonRequestModel {

	public String user_id;
	public String card_id;
	public String transInfo;
	public String hard_sign;

	public RequestCloudRecharge(String appId, String terminalNo) {
		api_name = "cloud.recharge";
		app_id = appId;
		terminal_no = terminalNo;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public void setCard_id(String card_id) {
		this.card_id = card_id;
	}

	public void setTransInfo(String transInfo) {
		this.transInfo = transInfo;
	}

	public void setHard_sign(Context context) {
		hard_sign = new HandInfo(context).getSign();
	}
}
