package com.tordano.metrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.evmetix.library.CloudCard;
import com.evmetix.library.CloudError;
import com.evmetix.library.callback.CardCallback;
import com.evmetix.library.callback.InitializationCallback;
import com.evmetix.library.model.Card;
import com.synenor.metrolpay.R;
import com.tordano.metrol.Utils.Utils;
import com.tordano.metrol.activity.SplashActivity;
import com.tordano.metrol.service.JDService;
import com.tordano.metrol.service.HceService;

import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/**
 * A metro user on the phone as the app makes one: the home screen logs in (a new number is
 * registered at the payment backend, the cloud card initialised), the phone boots (JDService
 * starts) and JDService's actiontype 0 opens the metro card; a reader pays at HceService.
 */
final class CardOwner {
	private CardOwner() {
	}

	static SplashActivity home(String userid, String mobile) {
		AndroidHost.phone();
		StubServer.registerMetroUser(userid, "token-" + userid, mobile);
		return AndroidHost.home(userid, "token-" + userid);
	}

	/** Boots the phone and has JDService open the card: the home screen shows "<card> ¥ 0.00". */
	static void open(SplashActivity home) {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(AndroidHost.await(() -> Utils.isServiceRunning(app, JDService.class.getName()), 5000));
		app.sendBroadcast(new Intent("com.synenor.service").putExtra("actiontype", 0));
		assertTrue("card opened", shows(home, " ¥ 0.00"));
	}

	/** Waits until the home screen's card line ends with the text. */
	static boolean shows(SplashActivity home, String end) {
		TextView card = home.findViewById(R.id.beizhu);
		return AndroidHost.await(() -> card.getText().toString().endsWith(end), 10000);
	}

	/** Tops the card up as BindCardResultActivity does after a paid order. */
	static void recharge(long cents) {
		Card card = new Card();
		card.setCardType("0001");
		Done done = new Done(null);
		cloud().rechargeCard(cloud().getDefault(card), "{\"transType\":\"0201\",\"transAmount\":\"" + cents + "\"}", done);
		assertTrue("recharged", AndroidHost.await(() -> done.ok, 10000));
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
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.metropay.update".equals(i.getAction()) && i.getIntExtra("status", -1) == status).count();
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
