/*
 * Wraps the parsed account list; the getter returns null when the reply carried no list.
 */
package com.tordano.metrol.model;

import java.util.List;

/**
 * 账户列表查询（pay_action_000005）的应答
 */
public class QueryCardsResponse {
	private List<CardDetail> iUserBindAccountIcoll;

	public List<CardDetail> getiUserBindAccountIcoll() {
		return iUserBindAccountIcoll;
	}
}
