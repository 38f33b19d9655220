package com.tordano.metrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.synenor.metrolpay.R;
import com.tordano.metrol.RequestModel.AddCardRequest;
import com.tordano.metrol.RequestModel.BaseRequest;
import com.tordano.metrol.RequestModel.VoucherRequest;
import com.tordano.metrol.activity.BillActivity;
import com.tordano.metrol.activity.SplashActivity;
import com.tordano.metrol.net.NetRequestLisener;
import com.tordano.metrol.net.NetRequestUtils;

import org.json.JSONObject;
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
		AddCardRequest bind = new AddCardRequest();
		bind.tranCode = "pay_action_000006";
		bind.actionType = "01";
		bind.customerId = home.getCustomerId();
		bind.bankNo = "1001";
		bind.accountNo = "6222020200112233445";
		bind.accountType = "30";
		post(bind);
		VoucherRequest voucher = new VoucherRequest();
		voucher.tranCode = "pay_action_000008";
		voucher.customerId = home.getCustomerId();
		voucher.accountNo = account;
		voucher.payAccountNo = bind.accountNo;
		voucher.transferAmount = "1400";
		voucher.actionFlag = "01";
		voucher.payChannel = "1001";
		StubServer.markOrderPaid(post(voucher).getString("transferFlowNo"));

		BillActivity bills = Robolectric.buildActivity(BillActivity.class, open).setup().get();
		ListView list = bills.findViewById(R.id.lv_bill);
		assertTrue(AndroidHost.await(() -> list.getCount() == 1, 10000));
		assertEquals("云账户充值 14.00 交易成功", BillTest.row(list, 0));
	}

	private static JSONObject post(BaseRequest request) throws Exception {
		JSONObject[] answer = new JSONObject[1];
		NetRequestUtils.callNetRequestPost(request.getJsonParams(), new NetRequestLisener() {
			public void success(String result) {
				try {
					answer[0] = new JSONObject(result);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}

			public void error(String error) {
				throw new IllegalStateException(error);
			}
		});
		assertTrue(AndroidHost.await(() -> answer[0] != null, 10000));
		return answer[0];
	}
}
