package com.tordano.metrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordano.metrol.activity.SplashActivity;
import com.tordano.metrol.service.HceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Runtime.process's rules as HceService answers the reader, and the payments that fail. */
@RunWith(RobolectricTestRunner.class)
public class HceRulesTest {

	@Test
	public void failedPayments() throws Exception {
		SplashActivity home = CardOwner.home("gz20002", "13800138002");
		CardOwner.open(home);
		HceService hce = Robolectric.buildService(HceService.class).create().get();

		// for 1500 ms after a debit no command reaches the card
		assertTrue(CardOwner.pay(hce, 50)[2].endsWith("9000"));
		assertEquals("6A81", CardOwner.purchase(hce, 50));
		// the home screen reloads the accounts and, in the session that logged in, the card (status 4)
		assertTrue(AndroidHost.await(() -> CardOwner.updates(4) == 1, 10000));
		Thread.sleep(1600);
		// a debit the card refuses: a failed payment on the home screen, nothing taken
		assertEquals("6985", CardOwner.debit(hce));
		assertTrue(AndroidHost.await(() -> "消费失败，启动更新".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(CardOwner.purchase(hce, 50).startsWith("00000546"));

		// no card stored: "card not updated" to the reader, and the app's update brings the card back
		CardOwner.wipe(home.getCustomerId());
		ShadowToast.reset();
		assertEquals("6A82", CardOwner.purchase(hce, 50));
		assertTrue(AndroidHost.await(() -> "消费失败，启动更新".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// the card answers again once the update has stored it and let the reader through (6A81 until then)
		assertTrue(AndroidHost.await(() -> CardOwner.cloud().getCardState()
				&& CardOwner.purchase(hce, 50).startsWith("00000546"), 10000));
	}
}
