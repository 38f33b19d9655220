package com.tordano.metrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.synenor.metrolpay.R;
import com.tordano.metrol.activity.BillActivity;
import com.tordano.metrol.activity.SplashActivity;
import com.tordano.metrol.config.Config;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** Card type 5, the cloud account's bills from the payment backend. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountBillTest {

	@Test
	public void cloudAccountBills() throws Exception {
		SplashActivity home = CardOwner.home("gz30002", "13800138004");
		String account = GlobalAppliction.instance.userInfo.getAccountNo();
		Intent open = new Intent().putExtra("cardtype", 5).putExtra("cardno", account);
		BillActivity empty = Robolectric.buildActivity(BillActivity.class, open).setup().get();
		View none = empty.findViewById(R.id.iv_null);
		assertTrue("no bills yet", AndroidHost.await(() -> none.getVisibility() == View.VISIBLE, 10000));

		// a bound bank card pays 14.00 into the cloud account (BindCardComfirmActivity's and VoucherOrderActivity's requests)
		CardFlows.bindCard(home.getCustomerId(), "6222020200112233445");
		StubServer.markOrderPaid(CardFlows.order(home.getCustomerId(), "6222020200112233445", "1400"));

		BillActivity bills = Robolectric.buildActivity(BillActivity.class, open).setup().get();
		ListView list = bills.findViewById(R.id.lv_bill);
		assertTrue(AndroidHost.await(() -> list.getCount() == 1, 10000));
		assertEquals("云账户充值 14.00 交易成功", BillTest.row(list, 0));
	}

	@Test
	public void fiveBillsAPageLoadMoreRefreshAndAFailedRequest() throws Exception {
		SplashActivity home = CardOwner.home("gz30003", "13800138006");
		CardFlows.bindCard(home.getCustomerId(), "6222020200112233446");
		for (int yuan = 1; yuan <= 12; yuan++)
			CardFlows.order(home.getCustomerId(), "6222020200112233446", yuan + "00");
		Intent open = new Intent().putExtra("cardtype", 5).putExtra("cardno", GlobalAppliction.instance.userInfo.getAccountNo());
		BillActivity bills = Robolectric.buildActivity(BillActivity.class, open).setup().get();
		ListView list = bills.findViewById(R.id.lv_bill);
		assertTrue(AndroidHost.await(() -> list.getCount() == 5, 10000));
		assertEquals("云账户充值 12.00 交易失败", BillTest.row(list, 0));
		// scrolled to the end: the 6th to 10th bill
		drag(list, 400, 50, () -> list.getCount() > 5);
		assertEquals(10, list.getCount());
		assertEquals("云账户充值 7.00 交易失败", BillTest.row(list, 5));
		// pulled down at the top: the first five again, and load-more goes on with the 6th
		drag(list, 50, 400, () -> list.getCount() == 5);
		drag(list, 400, 50, () -> list.getCount() > 5);
		assertEquals(10, list.getCount());
		assertEquals("云账户充值 7.00 交易失败", BillTest.row(list, 5));

		// a pull while the backend is out of reach fails; once it is back, the next pull loads
		String backend = Config.requestUrl;
		long failed = CardOwner.updates(6);
		Config.requestUrl = "http://127.0.0.1:9/";
		drag(list, 50, 400, () -> CardOwner.updates(6) > failed);
		Config.requestUrl = backend;
		CardFlows.order(home.getCustomerId(), "6222020200112233446", "1300");
		drag(list, 50, 400, () -> list.getCount() == 5 && BillTest.row(list, 0).equals("云账户充值 13.00 交易失败"));
		assertEquals(5, list.getCount());
		assertEquals("云账户充值 13.00 交易失败", BillTest.row(list, 0));
	}

	/** Drags over the list until the condition holds, as a finger tries again. */
	private static void drag(ListView list, float fromY, float toY, BooleanSupplier done) {
		for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
			BillTest.drag(list, fromY, toY);
			AndroidHost.await(done, 300);
		}
	}
}
