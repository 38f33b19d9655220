/*
 * Reply of the cloud.ca call, holding the cert_p7 string.
 */
package com.evmetix.library.model.net;

public class ResponseCloudCa {

	private String cert_p7;

	public String getCert_p7() {
		return cert_p7;
	}

	public void setCert_p7(String cert_p7) {
		this.cert_p7 = cert_p7;
	}
}
