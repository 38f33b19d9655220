/*
 * Request body for the cloud.ca call. It carries certificate fields and a device signature
 * alongside the inherited api name, app id and terminal number.
 */
package com.evmetix.library.model.net;

import android.content.Context;

public class RequestCloudCa extends JsonRequestModel {

	public String cert_object;
	public String cert_p10;
	public String hard_sign;

	public RequestCloudCa(String appId, String terminalNo) {
		api_name = "cloud.ca";
		app_id = appId;
		terminal_no = terminalNo;
	}

	public void setCert_object(String cert_object) {
		this.cert_object = cert_object;
	}

	public void setCert_p10(String cert_p10) {
		this.cert_p10 = cert_p10;
	}

	/**
	 * Takes a Context rather than a string; the value comes from a HandInfo built on that context.
	 */
	public void setHard_sign(Context context) {
		hard_sign = new HandInfo(context).getSign();
	}
}
