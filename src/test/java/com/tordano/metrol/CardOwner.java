package com.tordano.metrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evmetix.library.CloudCard;
import com.evmetix.library.CloudError;
import com.evmetix.library.callback.CardCallback;
import com.evmetix.library.callback.InitializationCallback;
import com.evmetix.library.model.Card;
import com.synenor.metrolpay.R;
import com.tordano.metrol.activity.BindCardResultActivity;
import com.tordano.metrol.activity.SplashActivity;
import com.tordano.metrol.activity.VoucherOrderActivity;
import com.tordano.metrol.service.HceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import stub.StubServer;

/**
 * A metro user on the phone as the app makes one: the home screen logs in (a new number is
 * registered at the payment backend, the cloud card initialised) and the user opens the metro card,
 * paid from a bound bank card; a reader pays at HceService.
 */
final class CardOwner {
	static final String BANK_CARD = "6222020200001234";

	private CardOwner() {
	}

	static SplashActivity home(String userid, String mobile) {
		AndroidHost.phone();
		StubServer.registerMetroUser(userid, "token-" + userid, mobile);
		return AndroidHost.home(userid, "token-" + userid);
	}

	/** The card tapped on the home screen and the agreement ticked: the order screen for 14.00. */
	static VoucherOrderActivity agree(SplashActivity home) {
		home.findViewById(R.id.imageView1).performClick();
		Dialog agreement = ShadowDialog.getLatestDialog();
		((CheckBox) agreement.findViewById(R.id.cb_xieyi)).setChecked(true);
		agreement.findViewById(R.id.btn_confirm).performClick();
		return CardFlows.follow(VoucherOrderActivity.class);
	}

	/** 立即支付: the order goes to the backend; the result screen's intent. */
	static Intent payOrder(VoucherOrderActivity order) {
		Application app = RuntimeEnvironment.getApplication();
		order.findViewById(R.id.btn_next).performClick();
		assertTrue(AndroidHost.await(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
		return shadowOf(app).getNextStartedActivity();
	}

	/** A bank card bound, the card opened from the home screen and its order paid: "<card> ¥ 14.00". */
	static void open(SplashActivity home) throws Exception {
		CardFlows.bindCard(home.getCustomerId(), BANK_CARD);
		home.queryRequest();
		assertTrue(AndroidHost.await(home::isBindBankCard, 10000));
		CardFlows.lastStarted();
		Intent result = payOrder(agree(home));
		StubServer.markOrderPaid(result.getStringExtra("orderId"));
		Robolectric.buildActivity(BindCardResultActivity.class, result).setup();
		assertTrue("card opened", shows(home, " ¥ 14.00"));
		settle();
	}

	/** Waits until the cloud card's queued work (opening, updates) has run and its results have reached the app. */
	static void settle() throws Exception {
		Field pool = CloudCard.class.getDeclaredField("pool");
		pool.setAccessible(true);
		((ExecutorService) pool.get(cloud())).submit(() -> { }).get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the home screen's card line ends with the text. */
	static boolean shows(SplashActivity home, String end) {
		TextView card = home.findViewById(R.id.beizhu);
		return AndroidHost.await(() -> card.getText().toString().endsWith(end), 10000);
	}

	/** The secure store loses the card, as on a user switch (clean, then Initialization); app and server keep it. */
	static void wipe(String customerId) {
		cloud().clean(new Done(null));
		Done done = new Done(customerId);
		cloud().Initialization(done);
		assertTrue("initialised", AndroidHost.await(() -> done.ok, 30000));
		assertFalse(cloud().getCardState());
	}

	/** How many "com.metropay.update" broadcasts with the status the app has sent. */
	static long updates(int status) {
		// a copy: the cloud card's threads add to the list while it is counted
		Intent[] sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0]);
		return Arrays.stream(sent).filter(i -> i != null && "com.metropay.update".equals(i.getAction())
				&& i.getIntExtra("status", -1) == status).count();
	}

	static CloudCard cloud() {
		return GlobalAppliction.instance.getCloudCard();
	}

	/** A reader's purchase of the amount: the replies to SELECT FD000001FD, 80 50 and 80 54. */
	static String[] pay(HceService hce, int cents) {
		return new String[] {apdu(hce, "00A4040005FD000001FD00"), purchase(hce, cents), debit(hce)};
	}

	/** 80 50 INITIALIZE FOR PURCHASE of the amount; the reply starts with the balance. */
	static String purchase(HceService hce, int cents) {
		return apdu(hce, "805001020B01" + String.format("%08X", cents) + "1122334455660F");
	}

	/** 80 54 DEBIT FOR PURCHASE. */
	static String debit(HceService hce) {
		return apdu(hce, "805401000F000000012024010112000011223344" + "08");
	}

	static String apdu(HceService hce, String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		StringBuilder s = new StringBuilder();
		for (byte x : hce.processCommandApdu(b, new Bundle()))
			s.append(String.format("%02X", x & 0xff));
		return s.toString();
	}

	static final class Done implements CardCallback, InitializationCallback {
		final String user;
		volatile boolean ok;

		Done(String user) {
			this.user = user;
		}

		public String getUserUnique() {
			return user;
		}

		public void onSuccess() {
			ok = true;
		}

		public void onSuccess(Card card) {
			ok = true;
		}

		public void onError(CloudError error, String message) {
		}

		public void onProcess(float progress, String message) {
		}

		public void onFinished() {
		}
	}
}
