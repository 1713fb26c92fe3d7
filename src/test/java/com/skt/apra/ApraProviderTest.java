/*
 * Exercises the provider under authority com.skt.apra through a Robolectric ContentResolver for
 * each of its six tables. It then checks which exception an unknown path or an unsupported
 * operation raises. Each loop pass inserts two rows, queries them, updates one by id and empties
 * the table, so every pass ends with no rows left.
 */
package com.skt.apra;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The content provider on every table, through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class ApraProviderTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Each row holds the table path, the MIME subtype getType must report, and an integer column
	 * that the round trip writes 5, 7 and 9 into.
	 */
	private static final String[][] TABLES = {
		{"policy", "policies", "version"},
		{"rule_group", "rule_groups", "restrict_state"},
		{"rule", "rules", "command"},
		{"uid_rule", "uids", "uid"},
		{"ip_rule", "ips", "is_appended"},
		{"schedule", "schedules", "duration"},
	};

	@Test
	public void everyTableTakesInsertQueryUpdateDeleteAndType() {
		for (String[] t : TABLES) {
			Uri table = Uri.parse("content://com.skt.apra/" + t[0]);
			String column = t[2];
			ContentValues values = new ContentValues();
			values.put(column, 5);
			Uri first = resolver.insert(table, values);
			values.put(column, 7);
			Uri second = resolver.insert(table, values);
			// The returned row URI must be the table URI with the new id appended.
			assertEquals(table + "/" + ContentUris.parseId(first), first.toString());

			assertEquals("vnd.android.cursor.dir/" + t[1], resolver.getType(table));
			assertEquals("vnd.android.cursor.item/" + t[1], resolver.getType(first));

			// Sorting DESC puts the row holding 7 first, which shows that both inserts landed.
			Cursor all = resolver.query(table, new String[] {column}, null, null, column + " DESC");
			assertEquals(2, all.getCount());
			all.moveToFirst();
			assertEquals(7, all.getInt(0));
			all.close();

			ContentValues changed = new ContentValues();
			changed.put(column, 9);
			assertEquals(1, resolver.update(first, changed, null, null));
			// A query on an item URI returns exactly that row, so a second moveToNext fails.
			Cursor one = resolver.query(first, new String[] {column}, null, null, null);
			assertTrue(one.moveToFirst());
			assertEquals(9, one.getInt(0));
			assertFalse(one.moveToNext());
			one.close();

			// Deleting by item URI also applies the selection: the second row holds 7 and goes,
			// while the first now holds 9, so the same selection on it removes nothing.
			assertEquals(1, resolver.delete(second, column + "=?", new String[] {"7"}));
			assertEquals(0, resolver.delete(first, column + "=?", new String[] {"7"}));
			// A table URI with no selection removes the one row left.
			assertEquals(1, resolver.delete(table, null, null));
			Cursor none = resolver.query(table, null, null, null, null);
			assertEquals(0, none.getCount());
			none.close();
		}
	}

	@Test
	public void unknownUriIsRefused() {
		Uri unknown = Uri.parse("content://com.skt.apra/unknown");
		// Query and delete reject an unknown path with IllegalArgumentException, insert with
		// UnsupportedOperationException, and update needs an item URI, so even a known table URI
		// is refused.
		try {
			resolver.query(unknown, null, null, null, null);
			fail("query");
		} catch (IllegalArgumentException expected) {
		}
		try {
			resolver.insert(unknown, new ContentValues());
			fail("insert");
		} catch (UnsupportedOperationException expected) {
		}
		try {
			resolver.update(Uri.parse("content://com.skt.apra/policy"), new ContentValues(), null, null);
			fail("update of a whole table");
		} catch (UnsupportedOperationException expected) {
		}
		try {
			resolver.delete(unknown, null, null);
			fail("delete");
		} catch (IllegalArgumentException expected) {
		}
	}
}
