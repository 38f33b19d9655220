/*
 * Receives a card operation's resulting card, errors with a message, progress updates and a finish
 * notice.
 */
package com.evmetix.library.callback;

import com.evmetix.library.CloudError;
import com.evmetix.library.model.Card;

public interface CardCallback {

	void onSuccess(Card card);

	void onError(CloudError error, String message);

	void onProcess(float progress, String message);

	void onFinished();
}
