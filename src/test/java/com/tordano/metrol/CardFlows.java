package com.tordano.metrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordano.metrol.Utils.Sha1;
import com.tordano.metrol.config.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** What the card tests share: the home screen of a logged-in user, screens followed, and the backend as another client sees it. */
final class CardFlows {
	private CardFlows() {
	}

	/** Builds the screen that the app started last, which must be of the given class. */
	static <T extends Activity> T follow(Class<T> screen) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(screen.getSimpleName() + " not started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The next activity the app started, or null; the ones before it are dropped. */
	static Intent lastStarted() {
		Intent last = null, next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			last = next;
		}
		return last;
	}

	/** The visible view showing this text, e.g. a button that has no id. */
	static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A request to the payment backend as any of its clients sends it; the answer when resp_code is 000000. */
	static JSONObject backend(String... fields) throws Exception {
		JSONObject request = new JSONObject();
		for (int i = 0; i < fields.length; i += 2) {
			request.put(fields[i], fields[i + 1]);
		}
		return backend(request);
	}

	static JSONObject backend(JSONObject request) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Config.requestUrl).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(request.toString().getBytes(StandardCharsets.UTF_8));
		}
		JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals(answer.optString("resp_msg"), "000000", answer.getString("resp_code"));
		return answer;
	}

	/** A customer registered earlier (the app's password: SHA-1 of the mobile's last six digits); the customerId. */
	static String registered(String mobile) throws Exception {
		return backend("tranCode", "pay_action_000002", "mobileNo", mobile, "password", Sha1.getSHA(mobile.substring(5)))
				.getString("customerId");
	}

	static void bindCard(String customerId, String cardNo) throws Exception {
		backend("tranCode", "pay_action_000006", "customerId", customerId, "accountNo", cardNo, "bankNo", "1001", "accountType", "30");
	}

	/** A voucher order of the cloud account paid from a bound bank card; its flow number (unpaid until StubServer.markOrderPaid). */
	static String order(String customerId, String bankCard, String cents) throws Exception {
		String cloudAccount = accounts(customerId).getJSONObject(0).getString("accountNo");
		return backend("tranCode", "pay_action_000008", "customerId", customerId, "accountNo", cloudAccount,
				"payAccountNo", bankCard, "transferAmount", cents, "actionFlag", "01", "payChannel", "1001").getString("transferFlowNo");
	}

	/** The customer's accounts as the backend lists them: accountType (or recType) -> accountNo entries. */
	static JSONArray accounts(String customerId) throws Exception {
		return backend("tranCode", "pay_action_000005", "customerId", customerId, "queryType", "00", "pageFlag", "0", "queryFlag", "1")
				.getJSONArray("iUserBindAccountIcoll");
	}
}
