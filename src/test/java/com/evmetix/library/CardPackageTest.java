/*
 * Robolectric tests of CardPackage: which card of each type is the default after adds and updates,
 * how cards group by type, that failing input leaves state unchanged, and which fields come out of
 * a stored 64-byte record.
 */
package com.evmetix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.evmetix.library.model.Card;
import com.evmetix.library.model.TransportationCard;
import com.tordano.metrol.AndroidHost;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The card package's default-card rules and the card record it stores in the native card store. */
@RunWith(RobolectricTestRunner.class)
public class CardPackageTest {

	private static Card card(String id, String type, String code) {
		Card c = new Card();
		c.setId(id);
		c.setCardType(type);
		c.setCardCode(code);
		return c;
	}

	/**
	 * Sorting the ids makes the comparison independent of the order in which the package returns
	 * cards.
	 */
	private static String ids(ArrayList<Card> cards) {
		ArrayList<String> ids = new ArrayList<>();
		for (Card c : cards)
			ids.add(c.getId());
		Collections.sort(ids);
		return String.join(" ", ids);
	}

	@Test
	public void newestOrUpdatedCardIsTheDefaultOfItsType() throws Exception {
		AndroidHost.phone();
		CardPackage pack = new CardPackage();
		byte[] record = new byte[64];
		pack.addCard(card("A", "0001", "0003"), record);
		pack.addCard(card("B", "0001", "0001"), record);
		pack.addCard(card("W", "0002", "0001"), record);
		// A and B share type 0001 and B, added later, is its default; W is the only card of type
		// 0002.
		assertEquals("B W", ids(pack.getDefaults()));

		// Updating A makes it the default of type 0001 again, displacing B.
		pack.updateCard(card("A", "0001", "0003"), record);
		assertEquals("A W", ids(pack.getDefaults()));
		// Filtering by type 0001 yields a group holding A and B; a type with no cards yields no
		// groups, and no filter yields one entry per type.
		assertEquals("A B", ids(pack.getCardList(card(null, "0001", null)).get(0).getCardList(null)));
		assertEquals(0, pack.getCardList(card(null, "01", null)).size());
		assertEquals(2, pack.getCardList(null).size());
		// a record the card store refuses (too short) changes no default
		assertThrows(NullPointerException.class, () -> pack.updateCard(card("B", "0001", "0001"), new byte[8]));
		assertEquals("A W", ids(pack.getDefaults()));

		// a card without its card code adds no card
		assertThrows(NullPointerException.class, () -> pack.addCard(card("Y", "0003", null), record));
		// The test expects a size of 2 with three cards in two types, and the refused card leaves
		// it there.
		assertEquals(2, pack.size());
	}

	@Test
	public void storedRecordParsesToBalanceCardNumberTokenAndImprint() throws Exception {
		AndroidHost.phone();
		byte[] record = new byte[64];
		// The assertions below fix the layout the parser reads: bytes 2 to 17 become the hex
		// token, bytes 42 to 45 the balance, bytes 46 to 53 the card number and the last ten bytes
		// the imprint id.
		record[0] = 1;
		for (int i = 0; i < 16; i++)
			record[2 + i] = (byte) (0xA0 + i);
		record[43] = 0x01; // 0x0001E240 = 123456 cents
		record[44] = (byte) 0xE2;
		record[45] = 0x40;
		byte[] number = {(byte) 0x88, 0x00, 0x12, 0x34, 0x56, 0x78, (byte) 0x90, 0x12};
		System.arraycopy(number, 0, record, 46, 8);
		record[63] = (byte) 0xFF;
		CardPackage pack = new CardPackage();
		pack.addCard(card("8800123456789012", "0001", "0003"), record);
		TransportationCard t = pack.queryCardDetail(card("8800123456789012", "0001", "0003"));
		// The balance in cents is shown with a thousands separator and two decimals.
		assertEquals("1,234.56", t.getBalance());
		assertEquals("8800123456789012", t.getLogicId());
		assertEquals("A0A1A2A3A4A5A6A7A8A9AAABACADAEAF", t.getToken());
		assertEquals("000000000000000000FF", t.getImprintId());
	}
}
