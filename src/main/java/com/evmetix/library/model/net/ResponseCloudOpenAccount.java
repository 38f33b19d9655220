/*
 * Reply of the cloud.openaccount call, holding the card_id string.
 */
package com.evmetix.library.model.net;

public class ResponseCloudOpenAccount {

	private String card_id;

	public String getCard_id() {
		return card_id;
	}

	public void setCard_id(String card_id) {
		this.card_id = card_id;
	}
}
