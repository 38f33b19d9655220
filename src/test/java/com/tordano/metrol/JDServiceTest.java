package com.tordano.metrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.synenor.metrolpay.R;
import com.tordano.metrol.activity.SplashActivity;
import com.tordano.metrol.service.JDService;

import java.time.Duration;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each actiontype of "com.synenor.service" reaches the home screen as "com.metropay.update". */
@RunWith(RobolectricTestRunner.class)
public class JDServiceTest {

	@Test
	public void actiontypes() throws Exception {
		SplashActivity home = CardOwner.home("gz40001", "13800138005");
		CardOwner.open(home);
		TextView card = home.findViewById(R.id.beizhu);
		send(2); // the account list: cloud account and metro card
		assertTrue(AndroidHost.await(() -> "¥ 14.00 元".equals(home.getBalance()), 10000));

		// 0: the card loaded again (status 4), 1: updated when the card store lacks it (status 0)
		for (int actiontype : new int[] {0, 1}) {
			CardOwner.wipe(home.getCustomerId());
			card.setText("");
			send(actiontype);
			assertTrue("actiontype " + actiontype, CardOwner.shows(home, " ¥ 14.00"));
		}

		CardOwner.wipe(home.getCustomerId());
		card.setText("");
		send(4); // the timer: actiontype 3 after 8 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		AndroidHost.await(() -> false, 300);
		assertEquals("", card.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(CardOwner.shows(home, " ¥ 14.00"));

		// the service and the home take these actions only from holders of the app's own permission
		assertEquals(Set.of(JDService.PERMISSION), shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(w -> w.intentFilter.hasAction("com.synenor.service") || w.intentFilter.hasAction("com.metropay.update"))
				.map(w -> w.broadcastPermission).collect(Collectors.toSet()));
	}

	private static void send(int actiontype) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.synenor.service").putExtra("actiontype", actiontype));
	}
}
