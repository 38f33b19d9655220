/*
 * Receives the transaction details of a payment, or an error with a message, then a finish notice.
 */
package com.evmetix.library.callback;

import com.evmetix.library.CloudError;
import com.evmetix.library.model.TransactionInfo;

public interface PaymentCallback {

	void onSuccess(TransactionInfo info);

	void onError(CloudError error, String message);

	void onFinished();
}
