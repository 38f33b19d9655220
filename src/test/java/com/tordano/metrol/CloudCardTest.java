/*
 * Exercises the library's CloudCard end to end: initialisation for a customer, applying for a
 * card, a payment through its Runtime, the upload that clears offline history, refusal of a second
 * user, cleaning, and the synchronous parameter checks. Each asynchronous call gets its own Calls
 * recorder, and the test waits on its latch before reading the error list, where "[]" means no
 * error. The first test depends on its order: Initialization and applyCard must succeed before the
 * payment, and the payment's pending history is what makes the later Initialization and applyCard
 * fail until update runs.
 */
package com.tordano.metrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evmetix.library.CloudCard;
import com.evmetix.library.CloudError;
import com.evmetix.library.callback.CardCallback;
import com.evmetix.library.callback.InitializationCallback;
import com.evmetix.library.callback.PaymentCallback;
import com.evmetix.library.model.Card;
import com.evmetix.library.model.TransactionInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** The cloud card as GlobalAppliction creates it, against the stand-in cloud server and native card store. */
@RunWith(RobolectricTestRunner.class)
public class CloudCardTest {

	/** Records what a library callback receives; done() waits for the final success or error. */
	public static class Calls implements InitializationCallback, CardCallback, PaymentCallback {
		/**
		 * Handed back unchanged by getUserUnique; tests pass null where they give no user.
		 */
		final String user;
		/**
		 * Counts from one, so the first success or error releases done(); a second outcome changes
		 * nothing.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * A thread-safe list because some checks read it straight after the call without waiting
		 * on done().
		 */
		public final List<String> errors = new CopyOnWriteArrayList<>();

		public Calls(String user) {
			this.user = user;
		}

		/**
		 * Waits up to 20 seconds and fails with "no callback" if no outcome came; returns this so
		 * a test can chain .errors.
		 */
		public Calls done() throws InterruptedException {
			assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
			return this;
		}

		public String getUserUnique() {
			return user;
		}

		public void onSuccess() {
			done.countDown();
		}

		public void onSuccess(Card c) {
			done.countDown();
		}

		public void onSuccess(TransactionInfo i) {
			done.countDown();
		}

		/**
		 * Stores the error's string form and the message joined by a space, which is the shape
		 * every expected list string uses.
		 */
		public void onError(CloudError error, String message) {
			errors.add(error + " " + message);
			done.countDown();
		}

		/**
		 * Progress is ignored and does not release the latch.
		 */
		public void onProcess(float progress, String message) {
		}

		public void onFinished() {
		}
	}

	/**
	 * Turns each pair of hex characters into one byte, e.g. "80FA" gives 0x80 and 0xFA (-6 as a
	 * Java byte); a trailing odd character is dropped by the division.
	 */
	private static byte[] apdu(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	@Test
	public void pendingHistoryBlocksInitialisationAndAnotherUserIsRefusedUntilClean() throws Exception {
		AndroidHost.phone();
		CloudCard cloud = GlobalAppliction.instance.getCloudCard();
		// the card's money: an order paid into the customer's cloud account, which the card's download takes
		String customer = CardFlows.registered("13800138009");
		CardFlows.bindCard(customer, CardOwner.BANK_CARD);
		StubServer.markOrderPaid(CardFlows.order(customer, CardOwner.BANK_CARD, "1400"));
		Calls init = new Calls(customer);
		assertEquals(0, cloud.Initialization(init));
		assertEquals("[]", init.done().errors.toString());
		// no card yet: the update tells its caller so
		Calls none = new Calls(null);
		cloud.update(none);
		assertEquals("[ERR_NULL 未开通云卡信息]", none.done().errors.toString());
		Card card = new Card();
		card.setCardType("0001");
		card.setCardCode("0003");
		Calls apply = new Calls(null);
		// Succeeds only because of the type and code set above; the second test shows that a
		// missing code or a two-character type is refused.
		cloud.applyCard(card, apply, "ORDER1");
		assertEquals("[]", apply.done().errors.toString());

		// a gate reader takes 2.50 through the card OS
		com.evmetix.library.Runtime rt = cloud.getRuntime();
		// Commands are sent only once the runtime's Stop flag is cleared.
		assertTrue(AndroidHost.await(() -> !rt.Stop, 5000));
		// Both commands report to one recorder, so done() returns at the first outcome.
		Calls pay = new Calls(null);
		rt.process(apdu("805001020B01000000FA112233445566"), pay);
		rt.process(apdu("805401000F000000010000000000000000000000"), pay);
		assertEquals("[]", pay.done().errors.toString());

		// the offline history blocks a new initialisation and a new card until the card is updated
		Calls blocked = new Calls(customer);
		// Returns -1 and reports the error before returning, so the errors are read without
		// waiting.
		assertEquals(-1, cloud.Initialization(blocked));
		assertEquals("[ERR_NOT_UPDATE 卡片未更新，请先更新]", blocked.errors.toString());
		Calls again = new Calls(null);
		cloud.applyCard(card, again);
		assertEquals("[ERR_NOT_UPDATE 卡片未更新，请先更新]", again.errors.toString());
		// Card state reads false while the history is pending and true once update has uploaded
		// it.
		assertFalse(cloud.getCardState());
		Calls upload = new Calls(null);
		cloud.update(upload);
		assertEquals("[]", upload.done().errors.toString());
		assertTrue(cloud.getCardState());

		// another user is refused until the card is cleaned
		Calls other = new Calls("c2002");
		cloud.Initialization(other);
		assertEquals("[ERR_AUTH 用户信息不一致]", other.errors.toString());
		Calls clean = new Calls(null);
		cloud.clean(clean);
		assertEquals("[]", clean.done().errors.toString());
		assertEquals("", cloud.getUserUnique());
		assertNull(cloud.getTransportationCard(card));
	}

	@Test
	public void refusesEmptyCardWrongProductAndEmptyRecharge() {
		AndroidHost.phone();
		CloudCard cloud = GlobalAppliction.instance.getCloudCard();
		Card noCode = new Card();
		noCode.setCardType("0001");
		Calls empty = new Calls(null);
		// Each refusal in this test returns -1 and calls onError within the call, so done() is
		// never awaited.
		assertEquals(-1, cloud.applyCard(noCode, empty));
		assertEquals("[ERR_PARAMS_EMPTY 参数为空]", empty.errors.toString());

		Card shortType = new Card();
		shortType.setCardType("01");
		shortType.setCardCode("0003");
		Calls wrong = new Calls(null);
		assertEquals(-1, cloud.applyCard(shortType, wrong));
		assertEquals("[ERR_PARAMS 参数错误]", wrong.errors.toString());

		noCode.setId("8800000000000001");
		Calls recharge = new Calls(null);
		assertEquals(-1, cloud.rechargeCard(noCode, "", recharge));
		assertEquals("[ERR_PARAMS_EMPTY 参数为空]", recharge.errors.toString());
	}
}
