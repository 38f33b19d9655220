package com.evmetix.library.callback;

import com.evmetix.library.CloudError;

/**
 * The app that binds to the library: its client identity and the outcome of the bind.
 */
public interface ApplicationListener {

	Client getClient();

	void onSuccess();

	void onError(CloudError error);

	/**
	 * Merchant app id and terminal number of the app.
	 */
	interface Client {

		String getAppid();

		String getTerminal();
	}
}
