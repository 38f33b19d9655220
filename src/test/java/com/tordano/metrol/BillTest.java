/*
 * Drives a logged-in user through nine metro payments at HceService, then checks the card's bill
 * list and one record's detail. The bill screen is reached the way a user gets there: from the
 * home screen's card to its detail, then its bill button, each screen built from the intent the
 * one before started. The helpers below read rows through the adapter and fake finger drags,
 * because the list loads more on an upward drag and reloads on a downward pull.
 * CloudAccountBillTest reuses the same helpers.
 */
package com.tordano.metrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synenor.metrolpay.R;
import com.tordano.metrol.activity.BillActivity;
import com.tordano.metrol.activity.BillDetailActivity;
import com.tordano.metrol.activity.CardDetailActivity;
import com.tordano.metrol.activity.SplashActivity;
import com.tordano.metrol.service.HceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** The metro card's records after payments and top-ups, 15 a page, load-more and refresh; a record's detail. */
@RunWith(RobolectricTestRunner.class)
public class BillTest {

	@Test
	public void cardRecords() throws Exception {
		SplashActivity home = CardOwner.home("gz30001", "13800138003");
		CardOwner.open(home);
		// Built directly so the test can feed it APDUs as a reader would.
		HceService hce = Robolectric.buildService(HceService.class).create().get();
		// nine payments of 0.50; the card download after each of the first eight takes a paid 0.50 order
		for (int i = 1; i <= 9; i++) {
			// The ninth payment has no paid order waiting, so no top-up follows it.
			if (i < 9)
				StubServer.markOrderPaid(CardFlows.order(home.getCustomerId(), CardOwner.BANK_CARD, "50"));
			CardOwner.pay(hce, 50);
			// A final copy of the loop counter, which the lambda below could not capture.
			int payments = i;
			// Each payment must add exactly one status-4 update broadcast before the next one
			// starts.
			assertTrue(AndroidHost.await(() -> CardOwner.updates(4) == payments, 10000));
			Thread.sleep(1600);
		}
		// 14.00 opening, minus nine payments of 0.50, plus eight top-ups of 0.50: 14.00 - 4.50 +
		// 4.00 = 13.50.
		assertTrue(CardOwner.shows(home, " ¥ 13.50"));

		home.findViewById(R.id.imageView1).performClick();
		Activity card = Robolectric.buildActivity(CardDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		card.findViewById(R.id.bill).performClick();
		BillActivity bills = Robolectric.buildActivity(BillActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
		ListView list = bills.findViewById(R.id.lv_bill);
		// Eighteen records exist (the opening 14.00, nine payments and eight top-ups), newest
		// first, and the first page stops at 15.
		assertTrue(AndroidHost.await(() -> list.getCount() == 15, 10000));
		assertEquals("消费 0.50 交易完成", row(list, 0));
		assertEquals("自动充值 0.50 交易完成", row(list, 1));
		assertTrue("the first record shows below the pinned header", list.getChildAt(0).getTop() > 0);
		// scrolled to the end: page 1 holds the 16th to 18th, down to the opening top-up
		loadMore(list);
		assertEquals(18, list.getCount());
		// Row 16 is the first payment and row 17 the opening top-up, the oldest record.
		assertEquals("消费 0.50 交易完成", row(list, 16));
		assertEquals("自动充值 14.00 交易完成", row(list, 17));
		// pulled down at the top: page 0 again, and load-more goes on with page 1
		for (int i = 0; i < 20 && list.getCount() != 15; i++) {
			drag(list, 50, 400);
			AndroidHost.await(() -> list.getCount() == 15, 300);
		}
		assertEquals(15, list.getCount());
		loadMore(list);
		// Reaching 18 again shows the refresh reset paging to page 1 instead of asking for page 2.
		assertEquals(18, list.getCount());

		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity detail = Robolectric.buildActivity(BillDetailActivity.class, shadowOf(bills).getNextStartedActivity()).setup().get();
		assertEquals("消费", text(detail, R.id.tv_transtype));
		assertEquals("0.50", text(detail, R.id.tv_transamount));
		assertEquals("交易完成", text(detail, R.id.tv_state));
		assertEquals(bills.mBillList.get(0).getTRADE_NO(), text(detail, R.id.tv_transno));
		assertTrue(text(detail, R.id.tv_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	/** Drags up until the list has loaded more than its first page. */
	static void loadMore(ListView list) {
		// Gives up after 20 tries without failing; the caller's count assertion catches a list
		// that never grew.
		for (int i = 0; i < 20 && list.getCount() == 15; i++) {
			drag(list, 400, 50);
			AndroidHost.await(() -> list.getCount() > 15, 300);
		}
	}

	static String row(ListView list, int i) {
		// A null convertView builds a fresh row, so rows outside the visible window can be read
		// too.
		View v = list.getAdapter().getView(i, null, list);
		return text(v, R.id.balance_type) + " " + text(v, R.id.balance_count) + " " + text(v, R.id.state);
	}

	static String text(Object in, int id) {
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString().trim();
	}

	/** A finger drags over the view and lifts. */
	static void drag(View v, float fromY, float toY) {
		// DOWN at fromY, then ten MOVEs 100 ms apart on a straight line, then UP 1100 ms after the
		// start, all at x 100. From 400 to 50 the moves land at 365, 330, ..., 50.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, toY, 0));
	}
}
