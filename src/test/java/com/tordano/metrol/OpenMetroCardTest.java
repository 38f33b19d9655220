/*
 * Opens a metro card from the home screen of a customer with a bound bank card: the agreement must
 * be ticked, an unpaid order shows a failed payment and leaves the accounts untouched, and the
 * same order once marked paid opens the card and moves 14.00 onto it. A second test shows the
 * result screen, started before any home has listed the cards, reporting a failed opening and
 * later starting SplashActivity.
 */
package com.tordano.metrol;

import static com.tordano.metrol.CardFlows.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.synenor.metrolpay.R;
import com.tordano.metrol.activity.BindCardResultActivity;
import com.tordano.metrol.activity.SplashActivity;
import com.tordano.metrol.activity.VoucherOrderActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** The metro card opened from the home screen, paid from a bound bank card. */
@RunWith(RobolectricTestRunner.class)
public class OpenMetroCardTest {

	@Test
	public void openMetroCardPaidFromBoundBankCard() throws Exception {
		AndroidHost.phone();
		String customerId = CardFlows.registered("13900139001");
		CardFlows.bindCard(customerId, CardOwner.BANK_CARD);
		SplashActivity home = CardOwner.home("gz30001", "13900139001");
		CardFlows.lastStarted();

		home.findViewById(R.id.imageView1).performClick();
		// Confirming without ticking the agreement only shows a toast; no activity is started.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		assertEquals("请先勾选协议", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		VoucherOrderActivity order = CardOwner.agree(home);
		assertEquals("14.00", text(order, R.id.tv_balance));
		assertEquals("银联卡 (**** 1234)", text(order, R.id.tv_order_content));
		// The returned intent carries the orderId that is later marked paid, so both result
		// screens show the same order.
		Intent result = CardOwner.payOrder(order);
		BindCardResultActivity unpaid = Robolectric.buildActivity(BindCardResultActivity.class, result).setup().get();
		assertTrue(AndroidHost.await(() -> text(unpaid, R.id.tv_result).equals("支付失败"), 20000));
		// unpaid: no card opened, nothing in the cloud account
		assertEquals(2, CardFlows.accounts(customerId).length());
		assertEquals("0.00", CardFlows.accounts(customerId).getJSONObject(0).getString("totalBalance"));

		StubServer.markOrderPaid(result.getStringExtra("orderId")); // then the same order's result screen again
		BindCardResultActivity paid = Robolectric.buildActivity(BindCardResultActivity.class, result).setup().get();
		assertTrue(AndroidHost.await(() -> text(paid, R.id.tv_result).equals("开卡成功"), 30000));
		JSONArray accounts = CardFlows.accounts(customerId);
		JSONObject metroCard = accounts.getJSONObject(accounts.length() - 1); // listed last by the backend
		assertEquals("60", metroCard.getString("accountType"));
		// the paid 14.00 moved from the cloud account onto the card
		assertEquals("0.00", accounts.getJSONObject(0).getString("totalBalance"));
		// The home line is the card's accountNo joined to " ¥ 14.00".
		String shown = metroCard.getString("accountNo") + " ¥ 14.00";
		assertTrue("home screen shows " + text(home, R.id.beizhu),
				AndroidHost.await(() -> text(home, R.id.beizhu).equals(shown), 20000));
	}

	@Test
	public void aCardThatCannotBeAppliedForEndsTheResultScreen() {
		AndroidHost.phone();
		// the paid result screen as Android brings it back in a new process, before any home has listed the cards
		Intent paid = new Intent(RuntimeEnvironment.getApplication(), BindCardResultActivity.class).putExtra("isVoucher", true)
				.putExtra("addId", 3).putExtra("needQuery", false);
		BindCardResultActivity result = Robolectric.buildActivity(BindCardResultActivity.class, paid).setup().get();
		assertTrue(AndroidHost.await(() -> text(result, R.id.tv_result).equals("开卡失败"), 5000));
		// Advancing the main looper four seconds lets the screen's delayed step run before the
		// started activity is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(SplashActivity.class.getName(), CardFlows.lastStarted().getComponent().getClassName());
	}
}
