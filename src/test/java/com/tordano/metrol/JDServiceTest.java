package com.tordano.metrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.synenor.metrolpay.R;
import com.tordano.metrol.activity.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9: each actiontype of "com.synenor.service" reaches the home screen as "com.metropay.update". */
@RunWith(RobolectricTestRunner.class)
public class JDServiceTest {

	@Test
	public void actiontypes() {
		SplashActivity home = CardOwner.home("gz40001", "13800138005");
		CardOwner.open(home); // 0: the card applied, status 4
		CardOwner.recharge(2000);
		TextView card = home.findViewById(R.id.beizhu);

		// 6: below 14.00 the home screen asks for an update 5 s later; status 0 brings the balance
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(CardOwner.shows(home, " ¥ 20.00"));
		send(2); // the account list: cloud account and metro card
		assertTrue(AndroidHost.await(() -> "¥ 20.00 元".equals(home.getBalance()), 10000));

		CardOwner.wipe(home.getCustomerId());
		card.setText("");
		send(1); // update when the card store lacks the card
		assertTrue(CardOwner.shows(home, " ¥ 20.00"));

		CardOwner.wipe(home.getCustomerId());
		card.setText("");
		send(4); // the timer: actiontype 3 after 8 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		AndroidHost.await(() -> false, 300);
		assertEquals("", card.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(CardOwner.shows(home, " ¥ 20.00"));
	}

	private static void send(int actiontype) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.synenor.service").putExtra("actiontype", actiontype));
	}
}
