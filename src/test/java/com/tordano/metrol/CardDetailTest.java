/*
 * Sets up a customer at the backend first, with one bound bank card and a paid 14.00 order, then
 * logs the same mobile in on the home screen. The test moves through three detail screens of the
 * same activity: a bank card's, the metro card's and another bank card's, each opened from the
 * home screen and built with follow. A bank card added through CardFlows behind the app's back
 * must appear after 刷新. Setting the pay way and deleting go through the app and are checked in its
 * user info and home pay way.
 */
package com.tordano.metrol;

import static com.tordano.metrol.CardFlows.follow;
import static com.tordano.metrol.CardFlows.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.synenor.metrolpay.R;
import com.tordano.metrol.activity.CardDetailActivity;
import com.tordano.metrol.activity.SplashActivity;
import com.tordano.metrol.model.BankInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** The metro card's detail with its balance and refresh; a bank card's detail: set as pay way, delete. */
@RunWith(RobolectricTestRunner.class)
public class CardDetailTest {

	@Test
	public void cardDetailShowsRefreshesSetsPayWayAndDeletes() throws Exception {
		AndroidHost.phone();
		String customerId = CardFlows.registered("13900139003");
		CardFlows.bindCard(customerId, "6222020200001111");
		StubServer.markOrderPaid(CardFlows.order(customerId, "6222020200001111", "1400"));
		SplashActivity home = CardOwner.home("gz50001", "13900139003");
		CardFlows.lastStarted();
		// 刷新 on a bank card's detail before the metro card is opened
		home.findViewById(R.id.bclogo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		CardDetailActivity first = follow(CardDetailActivity.class);
		CardFlows.withText(first.getWindow().getDecorView(), "刷新").performClick();
		assertTrue(AndroidHost.await(() -> text(first, R.id.tv_balance).equals("¥ 14.00 元"), 20000));
		home.getCloudCard(0); // the metro card opened as the result screen opens it after payment
		assertTrue(AndroidHost.await(() -> home.hasGZ(), 30000));
		CardFlows.lastStarted();

		home.findViewById(R.id.imageView1).performClick();
		CardDetailActivity metro = follow(CardDetailActivity.class);
		assertEquals("广州地铁", text(metro, R.id.tv_cardtype));
		// The metro card offers no delete on its detail.
		assertEquals(View.GONE, metro.findViewById(R.id.delete).getVisibility());
		CardFlows.bindCard(customerId, "6222020200002222");
		// The second card was bound at the backend only, so only this refresh brings it into the
		// app's list.
		CardFlows.withText(metro.getWindow().getDecorView(), "刷新").performClick();
		assertTrue(AndroidHost.await(() -> text(metro, R.id.tv_balance).equals("¥ 14.00 元"), 20000));
		assertEquals(List.of("6222020200001111", "6222020200002222"), bound());

		home.findViewById(R.id.bclogo).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is now the card ending 2222.
		shadowOf(chooser).clickOnItem(1);
		CardDetailActivity bank = follow(CardDetailActivity.class);
		assertEquals("银联卡 (**** 2222)", text(bank, R.id.tv_cardtype));
		assertEquals(View.GONE, bank.findViewById(R.id.tv_balance).getVisibility());
		bank.findViewById(R.id.setpayway).performClick();
		assertTrue(AndroidHost.await(() -> ShadowToast.showedToast("设置成功"), 20000));
		assertEquals("银联卡 (**** 2222)", bank.getPayWay());

		bank.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		assertTrue(AndroidHost.await(() -> ShadowToast.showedToast("删除成功"), 20000));
		assertEquals(List.of("6222020200001111"), bound());
		// Deleting the pay-way card falls back to the remaining card ending 1111.
		assertEquals("银联卡 (**** 1111)", bank.getPayWay());
		assertEquals(SplashActivity.class.getName(), CardFlows.lastStarted().getComponent().getClassName());
		assertEquals(3, CardFlows.accounts(customerId).length());

		// This screen still shows the deleted card, so setting it as pay way is refused and the
		// pay way stays.
		bank.findViewById(R.id.setpayway).performClick();
		assertTrue(AndroidHost.await(() -> ShadowToast.showedToast("银行卡未绑定"), 20000));
		assertEquals("银联卡 (**** 1111)", bank.getPayWay());
	}

	/**
	 * The numbers of the cards the app holds, in its own order.
	 */
	private static List<String> bound() {
		List<String> numbers = new ArrayList<>();
		for (BankInfo card : GlobalAppliction.instance.userInfo.getBindcards()) {
			numbers.add(card.getBankNo());
		}
		return numbers;
	}
}
