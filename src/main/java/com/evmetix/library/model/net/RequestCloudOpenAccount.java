/*
 * Request body for the cloud.openaccount call: card code and type, city, user, order number and a
 * device signature. The constructor sets the inherited api name, app id and terminal number. Every
 * other field stays null until its setter is called.
 */
package com.evmetix.library.model.net;

import android.content.Context;

public class RequestCloudOpenAccount extends JsonRequestModel {

	public String card_code;
	public String card_type;
	public String city_code;
	public String user_id;
	public String orderNo;
	public String hard_sign;

	public RequestCloudOpenAccount(String appId, String terminalNo) {
		api_name = "cloud.openaccount";
		app_id = appId;
		terminal_no = terminalNo;
	}

	public void setCard_code(String card_code) {
		this.card_code = card_code;
	}

	public void setCard_type(String card_type) {
		this.card_type = card_type;
	}

	public void setCity_code(String city_code) {
		this.city_code = city_code;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public void setHard_sign(Context context) {
		hard_sign = new HandInfo(context).getSign();
	}
}
