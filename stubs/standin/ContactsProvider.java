/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not provide. It answers the app's two queries over contacts that the caller inserts into
 * ContactsContract.Data.CONTENT_URI (contact_id, display_name, mimetype, data1 = number, data2 = type):
 * the Data query with its projection, selection and sort order, and the PhoneLookup filter by
 * number, whose _ID is the contact id. Numbers match on their last seven digits, as on a phone.
 * Register it with Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT,"
				+ " mimetype TEXT, data1 TEXT, data2 INTEGER, min_match TEXT)");
		mDb.execSQL("CREATE VIEW phone_lookup AS SELECT contact_id AS _id, display_name, data1 AS number, data2 AS type,"
				+ " min_match FROM data");
		return true;
	}

	private static String minMatch(String number) {
		String digits = number.replaceAll("[^0-9]", "");
		return digits.substring(Math.max(0, digits.length() - 7));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = uri.getPathSegments().get(0);
		if (table.equals("phone_lookup")) {
			String number = uri.getPathSegments().get(1);
			String[] args = new String[(selectionArgs == null ? 0 : selectionArgs.length) + 1];
			args[0] = minMatch(number);
			if (selectionArgs != null)
				System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			return mDb.query("phone_lookup", projection, "min_match = ?" + (selection == null ? "" : " AND (" + selection + ")"),
					args, null, null, sortOrder);
		}
		return mDb.query("data", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("min_match", minMatch(values.getAsString("data1")));
		return ContentUris.withAppendedId(uri, mDb.insert("data", null, row));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
