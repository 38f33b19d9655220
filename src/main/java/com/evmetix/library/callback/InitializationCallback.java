/*
 * Supplies the user's unique id and receives the initialisation outcome.
 */
package com.evmetix.library.callback;

import com.evmetix.library.CloudError;

public interface InitializationCallback {

	String getUserUnique();

	void onSuccess();

	void onError(CloudError error, String message);
}
