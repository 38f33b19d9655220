/*
 * Calls CloudCard.getInstance four times with a different client id, terminal or package name and
 * records each callback in seen. The calls report synchronously, since seen is read right after
 * them. Only the first call, with the app's own merchant number and terminal, succeeds.
 */
package com.tordano.metrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;

import com.evmetix.library.CloudCard;
import com.evmetix.library.CloudError;
import com.evmetix.library.callback.ApplicationListener;
import com.tordano.metrol.config.Config;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CloudCard.Bind: the app that bound first (GlobalAppliction at start) is the only one let in. */
@RunWith(RobolectricTestRunner.class)
public class CloudBindTest {

	/**
	 * Each callback outcome in call order: "success" or the error's name.
	 */
	private final List<String> seen = new ArrayList<>();

	private ApplicationListener client(String appid, String terminal) {
		return new ApplicationListener() {
			public Client getClient() {
				return new Client() {
					public String getAppid() {
						return appid;
					}

					public String getTerminal() {
						return terminal;
					}
				};
			}

			public void onSuccess() {
				seen.add("success");
			}

			public void onError(CloudError error) {
				seen.add(error.name());
			}
		};
	}

	@Test
	public void sameClientIsLetInOthersAreRefused() {
		Context app = AndroidHost.phone();
		// The same app context, but reporting another package name.
		Context otherPackage = new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "com.example.other";
			}
		};
		CloudCard.getInstance(app, client(Config.merchantNum, Config.terminalNo));
		// Another appid or another terminal gives ERR_SECURITY; another package gives ERR_PARAMS.
		CloudCard.getInstance(app, client("898440358120002", Config.terminalNo));
		CloudCard.getInstance(app, client(Config.merchantNum, "58120002"));
		CloudCard.getInstance(otherPackage, client(Config.merchantNum, Config.terminalNo));
		assertEquals("[success, ERR_SECURITY, ERR_SECURITY, ERR_PARAMS]", seen.toString());
		// An empty terminal reaches no callback: the call throws instead.
		assertThrows(NullPointerException.class, () -> CloudCard.getInstance(app, client(Config.merchantNum, "")));
	}
}
