package com.tordano.metrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.synenor.metrolpay.R;
import com.tordano.metrol.activity.SplashActivity;
import com.tordano.metrol.activity.VoucherOrderActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

/** The 14.00 for the metro card comes from the cloud account first: the bank card pays only what it lacks. */
@RunWith(RobolectricTestRunner.class)
public class VoucherOrderRulesTest {

	@Test
	public void bankCardPaysOnlyWhatTheCloudAccountLacks() throws Exception {
		AndroidHost.phone();
		String customerId = CardFlows.registered("13900139004");
		CardFlows.bindCard(customerId, "6222020200003333");
		// The paid order funds the cloud account, and the 9.00 expected below is the part of 14.00
		// it leaves uncovered.
		StubServer.markOrderPaid(CardFlows.order(customerId, "6222020200003333", "500"));
		SplashActivity home = CardOwner.home("gz60001", "13900139004");
		// The activity the home screen started is taken and dropped, so the wait below only ends
		// on one the order screen starts.
		CardFlows.lastStarted();
		Intent open = new Intent(home, VoucherOrderActivity.class).putExtra("cardtype", 3).putExtra("amount", "14")
				.putExtra("isVoucher", true);

		Robolectric.buildActivity(VoucherOrderActivity.class, open).setup().get().findViewById(R.id.btn_next).performClick();
		// The next screen is not started on the click itself, so the test polls up to 20 seconds
		// for it.
		assertTrue(AndroidHost.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000));
		Intent paying = CardFlows.lastStarted();
		assertTrue(paying.getBooleanExtra("needQuery", false));
		// Transfers come newest first, so index 0 is this order's transfer.
		assertEquals("9.00", bills(customerId).getJSONObject(0).getString("transferAmount"));

		StubServer.markOrderPaid(paying.getStringExtra("orderId"));
		// The home screen queries again, and the wait holds until the app's stored balance reads
		// 14.00.
		home.queryRequest();
		assertTrue(AndroidHost.await(() -> "14.00".equals(GlobalAppliction.instance.userInfo.getBalance()), 20000));
		Robolectric.buildActivity(VoucherOrderActivity.class, open).setup().get().findViewById(R.id.btn_next).performClick();
		// With 14.00 already in the balance, the second order starts its next activity on the
		// click itself, with no wait, and with needQuery false.
		assertFalse(CardFlows.lastStarted().getBooleanExtra("needQuery", true));
		assertEquals(2, bills(customerId).length());
	}

	@Test
	public void payingAgainAfterClosingTheCardChooserChargesWhatTheAccountLacks() throws Exception {
		AndroidHost.phone();
		String customerId = CardFlows.registered("13900139005");
		CardFlows.bindCard(customerId, "6222020200004444");
		CardFlows.bindCard(customerId, "6222020200005555");
		StubServer.markOrderPaid(CardFlows.order(customerId, "6222020200004444", "500"));
		SplashActivity home = CardOwner.home("gz60002", "13900139005");
		CardFlows.lastStarted();
		Intent open = new Intent(home, VoucherOrderActivity.class).putExtra("cardtype", 3).putExtra("amount", "14")
				.putExtra("isVoucher", true);
		VoucherOrderActivity order = Robolectric.buildActivity(VoucherOrderActivity.class, open).setup().get();

		// two bound cards: 立即支付 asks which one pays; the user closes the list and presses again
		order.findViewById(R.id.btn_next).performClick();
		// The list is cancelled, then reopened by a second press, and item 1 picks the second
		// bound card; the charge must still be 9.00.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		order.findViewById(R.id.btn_next).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(AndroidHost.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000));
		assertEquals("9.00", bills(customerId).getJSONObject(0).getString("transferAmount"));
	}

	/** The cloud account's transfers, newest first. */
	private static JSONArray bills(String customerId) throws Exception {
		// The first account listed for the customer is taken as the cloud account.
		String cloudAccount = CardFlows.accounts(customerId).getJSONObject(0).getString("accountNo");
		return CardFlows.backend("tranCode", "pay_action_000007", "customerId", customerId, "accountNo", cloudAccount)
				.getJSONArray("iUserTransferIcoll");
	}
}
