package com.tordano.metrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.synenor.metrolpay.R;
import com.tordano.metrol.activity.BillActivity;
import com.tordano.metrol.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** Job 6: card type 5, the cloud account's bills from the payment backend. */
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
}
