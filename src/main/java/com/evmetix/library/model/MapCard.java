package com.evmetix.library.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The cards of one card type and the id of its default card.
 */
public class MapCard implements Serializable {

	private static final long serialVersionUID = -4127893315946526173L;

	private String cardType;
	private ArrayList<Card> cards = new ArrayList<Card>();
	private String defaultId;

	public MapCard(String cardType) {
		this.cardType = cardType;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	private int indexOf(Card card) {
		for (int i = 0; i < cards.size(); i++) {
			if (same(cards.get(i).getId(), card.getId())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Adds the card, or replaces the card with the same id.
	 */
	public void addCard(Card card) {
		int i = indexOf(card);
		if (i < 0) {
			cards.add(card);
		} else {
			cards.set(i, card);
		}
	}

	/**
	 * Replaces the card with the same id, or adds it.
	 */
	public void updataCard(Card card) {
		addCard(card);
	}

	public void setDefault(Card card) {
		defaultId = card.getId();
	}

	/**
	 * The default card, else the first card; throws when there is no card.
	 */
	public Card getDefault() {
		for (Card card : cards) {
			if (same(card.getId(), defaultId)) {
				return card;
			}
		}
		return cards.get(0);
	}

	/**
	 * The card with the same id, or null.
	 */
	public Card getCard(Card card) {
		int i = indexOf(card);
		return i < 0 ? null : cards.get(i);
	}

	/**
	 * All cards when filter is null, else those with the filter's id or product.
	 */
	public ArrayList<Card> getCardList(Card filter) {
		ArrayList<Card> list = new ArrayList<Card>();
		for (Card card : cards) {
			if (filter == null || same(card.getId(), filter.getId())
					|| card.getCardProduct().equals(filter.getCardProduct())) {
				list.add(card);
			}
		}
		return list;
	}
}
