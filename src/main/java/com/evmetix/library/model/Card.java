package com.evmetix.library.model;

import java.io.Serializable;

/**
 * One cloud card of the user: server card id, card type, card code and state.
 */
public class Card implements Serializable {

	private static final long serialVersionUID = 2835061452917380671L;

	private String id;
	private String cardType;
	private String cardCode;
	private State state;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getCardCode() {
		return cardCode;
	}

	public void setCardCode(String cardCode) {
		this.cardCode = cardCode;
	}

	public void setState(State state) {
		this.state = state;
	}

	/**
	 * The product of a card is its type followed by "0000", 8 characters. The code is left out, so
	 * a card that carries only its type finds the default card of that type.
	 */
	public String getCardProduct() {
		return (cardType == null ? "" : cardType) + "0000";
	}
}
