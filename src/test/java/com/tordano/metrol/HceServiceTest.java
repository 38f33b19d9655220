/*
 * Pays 2.35 through HceService, then checks the three reader replies, the home screen's last
 * transaction and balance, and that the server's newest online record matches.
 */
package com.tordano.metrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.evmetix.library.model.Card;
import com.google.gson.Gson;
import com.synenor.metrolpay.R;
import com.tordano.metrol.activity.SplashActivity;
import com.tordano.metrol.model.BillDetail;
import com.tordano.metrol.model.BillResponseModel;
import com.tordano.metrol.service.HceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A reader pays at HceService (the NFC stack binds it and passes the command APDUs). */
@RunWith(RobolectricTestRunner.class)
public class HceServiceTest {

	@Test
	public void payment() throws Exception {
		SplashActivity home = CardOwner.home("gz20001", "13800138001");
		CardOwner.open(home);
		HceService hce = Robolectric.buildService(HceService.class).create().get();

		// The first reply is a bare 9000, the second starts with 00000578, the third is 16 hex
		// digits; the last two both end in 9000.
		String[] reply = CardOwner.pay(hce, 235);
		assertEquals("9000", reply[0]);
		assertTrue(reply[1], reply[1].startsWith("00000578") && reply[1].endsWith("9000"));
		assertTrue(reply[2], reply[2].matches("[0-9A-F]{16}9000"));
		TextView last = home.findViewById(R.id.tv_lasttrans);
		assertTrue(AndroidHost.await(() -> last.getText().toString().matches("最近交易：\\d{4}-\\d\\d-\\d\\d \\S+  2.35元"), 5000));
		assertTrue(CardOwner.shows(home, " ¥ 11.65"));
		// the update uploaded the offline record: the server holds the purchase
		Card card = new Card();
		card.setCardType("0001");
		// The first entry of the returned records is taken as the newest.
		String records = CardOwner.cloud().getOnLineTransactionList(CardOwner.cloud().getDefault(card), 0, 15);
		BillDetail newest = new Gson().fromJson(records, BillResponseModel.class).getResult_list().get(0);
		// Amount and balance are in hundredths: 235 is 2.35, and 1165 + 235 = 1400, so the card
		// held 14.00 before the payment and shows 11.65 after.
		assertEquals("0600 235 1165", newest.getTRADE_TYPE() + " " + newest.getTRANS_AMOUNT() + " " + newest.getBALANCE());
	}
}
