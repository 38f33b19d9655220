package com.tordano.metrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.nfc.cardemulation.CardEmulation;
import android.view.View;
import android.widget.TextView;

import com.evmetix.library.ObjectStorage;
import com.synenor.metrolpay.R;
import com.tordano.metrol.activity.BaseActivity;
import com.tordano.metrol.activity.CardDetailActivity;
import com.tordano.metrol.activity.SplashActivity;
import com.tordano.metrol.config.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCardEmulation;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** The home screen as the metro app opens it with a user id and a token. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	static final String UID = "5f0c2e8a9b7d4c1e8f3a6b2d1c0e9f87", MOBILE = "13800138001", BANK = "6222020200123456789";

	static String text(Object holder, int id) {
		View v = holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((SplashActivity) holder).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	static Dialog awaitDialog(int id) {
		assertTrue("no dialog", AndroidHost.await(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(id) != null, 20000));
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * A new metro user opens the app on a phone not rebooted since the app came, opens the metro card
	 * and binds another bank card as pay way; then the metro app hands over another user with an
	 * expired token. Returns the card text the home showed.
	 */
	static String cardHolderThenOtherUser(Application app) throws Exception {
		StubServer.reset();
		StubServer.registerMetroUser(UID, "t1", MOBILE);
		SplashActivity home = AndroidHost.home(UID, "t1");
		String customer = home.getCustomerId();
		assertEquals(MOBILE, GlobalAppliction.instance.userInfo.getPhonenum());
		assertEquals(customer, ObjectStorage.getUserUnique(app));
		assertEquals("CN=" + customer + ",OU=exampleunit,O=ExampleOrg", ObjectStorage.getDN(app));
		assertTrue(home.isLogined());

		CardOwner.open(home);
		CardFlows.bindCard(customer, BANK);
		CardFlows.backend("tranCode", "pay_action_000011", "customerId", customer, "tranAccount", BANK);

		SplashActivity other = AndroidHost.launch("gz-other", "expired");
		Dialog error = awaitDialog(R.id.btn_confirm);
		assertEquals("登录信息失效，请返回地铁app重新登录", text(error, R.id.tv_error));
		error.findViewById(R.id.btn_confirm).performClick();
		assertTrue(other.isFinishing());
		return text(home, R.id.beizhu);
	}

	@Test
	public void newUserRegistersThenLogsInAgainAndSeesItsCard() throws Exception {
		Application app = AndroidHost.phone();
		String card = cardHolderThenOtherUser(app);
		String customer = app.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("CustomerId", "");

		SplashActivity home = AndroidHost.home(UID, "t1");
		assertTrue(AndroidHost.await(() -> text(home, R.id.beizhu).contains("¥"), 20000));
		assertEquals(customer, home.getCustomerId());
		assertEquals(card, text(home, R.id.beizhu));
		assertEquals("银联卡 (**** 6789)", text(home, R.id.bclogo));

		// back on the home (from another screen), the same user is not logged in afresh
		new Instrumentation().callActivityOnPause(home);
		new Instrumentation().callActivityOnResume(home);
		assertTrue(home.isLogined());
	}

	@Test
	public void unpaidRechargeIsOfferedAndMadeUp() throws Exception {
		AndroidHost.phone();
		StubServer.reset();
		StubServer.registerMetroUser(UID, "t1", MOBILE);
		SplashActivity home = AndroidHost.home(UID, "t1");
		CardOwner.open(home);
		String customer = home.getCustomerId();
		CardFlows.order(customer, CardOwner.BANK_CARD, "1400");

		// another user's hand-over in between, so that the customer's next one logs in afresh
		AndroidHost.launch("gz-other", "expired");
		AndroidHost.launch(UID, "t1");
		Dialog offer = awaitDialog(R.id.tv_dialog_content);
		assertEquals("因银行卡余额不足，您尚有一笔交易未完成补扣", text(offer, R.id.tv_dialog_content));
		assertEquals("补值", text(offer, R.id.btn_confirm));
		offer.findViewById(R.id.btn_confirm).performClick();
		assertTrue(AndroidHost.await(() -> "订单未支付".equals(ShadowToast.getTextOfLatestToast()), 20000));

		String account = GlobalAppliction.instance.userInfo.getAccountNo();
		JSONObject makeUp = CardFlows.backend("tranCode", "pay_action_000007", "customerId", customer, "accountNo", account)
				.getJSONArray("iUserTransferIcoll").getJSONObject(0);
		assertEquals("1", makeUp.getString("rechargeFlag"));
		assertEquals("14.00", makeUp.getString("transferAmount"));
	}

	@Test
	public void onlyTheMetroAppsHandOverStartsTheHome() {
		AndroidHost.phone();
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals("请从官方app启用云卡", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		AndroidHost.launch(UID, null);
		assertEquals("请从官方app启用云卡", ShadowToast.getTextOfLatestToast());

		// no network (nothing listens there): a new user's home shows the error and stays up without a card
		Config.metroUrl = "http://127.0.0.1:9/";
		SplashActivity home = AndroidHost.launch(UID, "t1");
		assertTrue(AndroidHost.await(() -> "网络异常".equals(text(home, R.id.tv_error)), 10000));
	}

	@Test
	public void aDeclinedDefaultPaymentPromptIsNotRepeatedAndClosedScreensAreLetGo() {
		Application app = AndroidHost.phone();
		ShadowCardEmulation.setDefaultServiceForCategory(new ComponentName("com.example.wallet", "com.example.wallet.PayService"),
				CardEmulation.CATEGORY_PAYMENT);
		StubServer.registerMetroUser("gz70001", "t7", "13800138007");
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("userid", "gz70001").putExtra("token", "t7");
		ActivityController<SplashActivity> home = Robolectric.buildActivity(SplashActivity.class, launch).setup();
		assertEquals(1, defaultPrompts(app));
		// the user declines in the system's prompt and is back on the home
		home.pause();
		shadowOf(home.get()).receiveResult(new Intent(CardEmulation.ACTION_CHANGE_DEFAULT), Activity.RESULT_CANCELED, null);
		home.resume();
		assertEquals(0, defaultPrompts(app));

		// a screen opened and closed again is no longer held
		ActivityController<CardDetailActivity> detail = Robolectric.buildActivity(CardDetailActivity.class).setup();
		assertTrue(BaseActivity.activityStack.contains(detail.get()));
		detail.get().onBackPressed();
		detail.pause().stop().destroy();
		assertFalse(BaseActivity.activityStack.contains(detail.get()));
	}

	/** How many times the app has opened the system's prompt to make it the default payment service since the last call. */
	private static int defaultPrompts(Application app) {
		int prompts = 0;
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			if (CardEmulation.ACTION_CHANGE_DEFAULT.equals(started.getAction()))
				prompts++;
		}
		return prompts;
	}
}
