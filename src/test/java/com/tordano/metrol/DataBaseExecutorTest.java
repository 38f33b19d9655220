/*
 * Checks DataBaseExecutor's insert, query, update and delete on the Account table, and that an
 * unbounded query returns only 20 rows.
 */
package com.tordano.metrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.tordano.metrol.db.DataBaseExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's local store: rows of the Account table that DataBaseHelper creates. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseExecutorTest {

	/**
	 * Reads the Passwd of the first row with that AccountId, or null when there is none; the
	 * cursor is closed either way.
	 */
	private static String passwd(DataBaseExecutor db, String accountId) {
		Cursor c = db.query("Account", new String[] {"Passwd"}, "AccountId=?", new String[] {accountId}, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void insertQueryUpdateDelete() {
		DataBaseExecutor db = DataBaseExecutor.getInstance(AndroidHost.phone());
		ContentValues row = new ContentValues();
		row.put("AccountId", "13800138000");
		row.put("Passwd", "first");
		long id = db.insert("Account", row);
		assertTrue(id > 0);
		assertEquals("first", passwd(db, "13800138000"));

		ContentValues change = new ContentValues();
		change.put("Passwd", "second");
		// The row is found by the ID returned from insert, not by AccountId.
		assertEquals(1, db.update("Account", change, "ID=?", new String[] {String.valueOf(id)}));
		assertEquals("second", passwd(db, "13800138000"));

		assertEquals(1, db.delete("Account", "AccountId=?", new String[] {"13800138000"}));
		assertEquals(null, passwd(db, "13800138000"));

		// a query without a limit gives at most 20 rows
		for (int i = 0; i < 21; i++) {
			// Reuses the same values, so only AccountId changes and every row keeps Passwd
			// "first"; 21 rows are one more than the limit.
			row.put("AccountId", "1390000" + i);
			db.insert("Account", row);
		}
		Cursor all = db.query("Account", null, null, null, null, null, null);
		assertEquals(20, all.getCount());
		all.close();
	}
}
