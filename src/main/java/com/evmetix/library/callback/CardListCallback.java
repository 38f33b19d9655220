/*
 * Receives the card list from a query, or an error with a message, then a finish notice.
 */
package com.evmetix.library.callback;

import com.evmetix.library.CloudError;
import com.evmetix.library.model.Card;

import java.util.List;

public interface CardListCallback {

	void onSuccess(List<Card> cardList);

	void onError(CloudError error, String message);

	void onFinished();
}
