/*
 * Exposes six SQLite tables, opened through DatabaseHelper, as content URIs under the com.skt.apra
 * authority. The static UriMatcher gives each table a collection code and an item code for paths
 * ending in a numeric id. Every operation switches on that code to pick the table and, for item
 * URIs, restricts rows to that _id. Writes call notifyChange and query registers its cursor on the
 * requested URI, so observers of these URIs hear about changes.
 */
package com.skt.apra;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class ApraProvider extends ContentProvider {
	private static final UriMatcher uriMatcher;

	static {
		// Each table's item code is its collection code plus one, e.g. rule is 33 and rule/# is
		// 34. These codes must stay the same across every switch below. The # wildcard matches
		// only digits, so the id segment is numeric.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.skt.apra", "policy", 17);
		uriMatcher.addURI("com.skt.apra", "policy/#", 18);
		uriMatcher.addURI("com.skt.apra", "rule_group", 19);
		uriMatcher.addURI("com.skt.apra", "rule_group/#", 20);
		uriMatcher.addURI("com.skt.apra", "rule", 33);
		uriMatcher.addURI("com.skt.apra", "rule/#", 34);
		uriMatcher.addURI("com.skt.apra", "uid_rule", 49);
		uriMatcher.addURI("com.skt.apra", "uid_rule/#", 50);
		uriMatcher.addURI("com.skt.apra", "ip_rule", 65);
		uriMatcher.addURI("com.skt.apra", "ip_rule/#", 66);
		uriMatcher.addURI("com.skt.apra", "schedule", 81);
		uriMatcher.addURI("com.skt.apra", "schedule/#", 82);
	}
	
	/**
	 * Created in onCreate; the database itself opens on the first get*Database call.
	 */
	private SQLiteOpenHelper dbHelper;
		
	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		// A new expression never yields null, so this always reports success; database errors
		// surface later, on first access.
		return (dbHelper != null);
	}

	@Override
	public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
		int id = uriMatcher.match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
		int updated = 0;

		switch(id) {
		case 18: {
			String _id = uri.getPathSegments().get(1);
			updated = db.update("policies", values, TextUtils.isEmpty(whereClause) ? "_id=" + Long.parseLong(_id) : "_id=" + Long.parseLong(_id) + " AND (" + whereClause + ")", whereArgs);
		} break;
		case 20: {
			String _id = uri.getPathSegments().get(1);
			updated = db.update("rule_groups", values, TextUtils.isEmpty(whereClause) ? "_id=" + Long.parseLong(_id) : "_id=" + Long.parseLong(_id) + " AND (" + whereClause + ")", whereArgs);
		} break;
		case 34: {
			String _id = uri.getPathSegments().get(1);
			updated = db.update("rules", values, TextUtils.isEmpty(whereClause) ? "_id=" + Long.parseLong(_id) : "_id=" + Long.parseLong(_id) + " AND (" + whereClause + ")", whereArgs);
		} break;
		case 50: {
			String _id = uri.getPathSegments().get(1);
			updated = db.update("uids", values, TextUtils.isEmpty(whereClause) ? "_id=" + Long.parseLong(_id) : "_id=" + Long.parseLong(_id) + " AND (" + whereClause + ")", whereArgs);
		} break;
		case 66: {
			String _id = uri.getPathSegments().get(1);
			updated = db.update("ips", values, TextUtils.isEmpty(whereClause) ? "_id=" + Long.parseLong(_id) : "_id=" + Long.parseLong(_id) + " AND (" + whereClause + ")", whereArgs);
		} break;
		case 82: {
			String _id = uri.getPathSegments().get(1);
			updated = db.update("schedules", values, TextUtils.isEmpty(whereClause) ? "_id=" + Long.parseLong(_id) : "_id=" + Long.parseLong(_id) + " AND (" + whereClause + ")", whereArgs);
		} break;
		default:
			throw new UnsupportedOperationException("Cannot update URL: " + uri);
		}
		// Observers are notified even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return updated;
	}

	@Override
	public String getType(Uri uri) {
		String mimeType;
		switch(uriMatcher.match(uri)) {
		case 17:
			mimeType = "vnd.android.cursor.dir/policies";
			break;
		case 18:
			mimeType = "vnd.android.cursor.item/policies";
			break;
		case 19:
			mimeType = "vnd.android.cursor.dir/rule_groups";
			break;
		case 20:
			mimeType = "vnd.android.cursor.item/rule_groups";
			break;
		case 33:
			mimeType = "vnd.android.cursor.dir/rules";
			break;
		case 34:
			mimeType = "vnd.android.cursor.item/rules";
			break;
		case 49:
			mimeType = "vnd.android.cursor.dir/uids";
			break;
		case 50:
			mimeType = "vnd.android.cursor.item/uids";
			break;
		case 65:
			mimeType = "vnd.android.cursor.dir/ips";
			break;
		case 66:
			mimeType = "vnd.android.cursor.item/ips";
			break;
		case 81:
			mimeType = "vnd.android.cursor.dir/schedules";
			break;
		case 82:
			mimeType = "vnd.android.cursor.item/schedules";
			break;
		default:
			throw new IllegalArgumentException("Unknown URL");
		}
		return mimeType;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		switch(uriMatcher.match(uri)) {
		case 17:
			queryBuilder.setTables("policies");
			break;
		case 18:
			queryBuilder.setTables("policies");
			queryBuilder.appendWhere("_id=");
			queryBuilder.appendWhere(uri.getPathSegments().get(1));
			break;
		case 19:
			queryBuilder.setTables("rule_groups");
			break;
		case 20:
			queryBuilder.setTables("rule_groups");
			queryBuilder.appendWhere("_id=");
			queryBuilder.appendWhere(uri.getPathSegments().get(1));
			break;
		case 33:
			queryBuilder.setTables("rules");
			break;
		case 34:
			queryBuilder.setTables("rules");
			queryBuilder.appendWhere("_id=");
			queryBuilder.appendWhere(uri.getPathSegments().get(1));
			break;
		case 49:
			queryBuilder.setTables("uids");
			break;
		case 50:
			queryBuilder.setTables("uids");
			queryBuilder.appendWhere("_id=");
			queryBuilder.appendWhere(uri.getPathSegments().get(1));
			break;
		case 65:
			queryBuilder.setTables("ips");
			break;
		case 66:
			queryBuilder.setTables("ips");
			queryBuilder.appendWhere("_id=");
			queryBuilder.appendWhere(uri.getPathSegments().get(1));
			break;
		case 81:
			queryBuilder.setTables("schedules");
			break;
		case 82:
			queryBuilder.setTables("schedules");
			queryBuilder.appendWhere("_id=");
			queryBuilder.appendWhere(uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
        cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        if(cursor != null) {
        	// Registering the URI lets this cursor learn of the notifyChange calls made by insert,
        	// update and delete.
        	cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues(contentvalues);
	    long insertId = 0;
	    
	    int id = uriMatcher.match(uri);
	    switch(id) {
		case 17:
			insertId = db.insert("policies", null, values);
			break;
		case 19:
			insertId = db.insert("rule_groups", null, values);
			break;
		case 33:
			insertId = db.insert("rules", null, values);
			break;
		case 49:
			insertId = db.insert("uids", null, values);
			break;
		case 65:
			insertId = db.insert("ips", null, values);
			break;
		case 81:
			insertId = db.insert("schedules", null, values);
			break;
		default:
			throw new UnsupportedOperationException("Cannot update URL: " + uri);
		}

	    // SQLiteDatabase.insert returns -1 on failure, which becomes an SQLException here instead
	    // of a URI with a negative id.
	    if(insertId < 0) {
	            throw new SQLException("Failed to insert row into " + uri); 
	    }
	    
	    Uri insertUri;
	    // Builds the row URI from each table's contract content URI plus the new rowid. Both
	    // switches must list the same codes; this default is never reached because the first
	    // switch already threw.
	    switch(id) {
		case 17:
			insertUri = ContentUris.withAppendedId(PolicyContract.contentUri, insertId);
			break;
		case 19:
			insertUri = ContentUris.withAppendedId(RuleGroupContract.contentUri, insertId);
			break;
		case 33:
			insertUri = ContentUris.withAppendedId(RuleContract.contentUri, insertId);
			break;
		case 49:
			insertUri = ContentUris.withAppendedId(UidRuleContract.CONTENT_URI, insertId);
			break;
		case 65:
			insertUri = ContentUris.withAppendedId(IpRuleContract.contentUri, insertId);
			break;
		case 81:
			insertUri = ContentUris.withAppendedId(ScheduleContract.contentUri, insertId);
			break;
		default:
			throw new UnsupportedOperationException("Cannot update URL: " + uri);
		}

	    getContext().getContentResolver().notifyChange(insertUri, null);
	    return insertUri;
	}

	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int deleted = 0;
		switch(uriMatcher.match(uri)) {
		case 17:
			deleted = db.delete("policies", where, selectionArgs);
			break;
		case 18: {
			String _id = uri.getPathSegments().get(1);
			deleted = db.delete("policies", TextUtils.isEmpty(where) ? "_id=" + _id : "_id=" + _id + " AND (" + where + ")", selectionArgs);
		} break;
		case 19:
			deleted = db.delete("rule_groups", where, selectionArgs);
			break;
		case 20: {
			String _id = uri.getPathSegments().get(1);
			deleted = db.delete("rule_groups", TextUtils.isEmpty(where) ? "_id=" + _id : "_id=" + _id + " AND (" + where + ")", selectionArgs);
		} break;
		case 33:
			deleted = db.delete("rules", where, selectionArgs);
			break;
		case 34: {
			String _id = uri.getPathSegments().get(1);
			deleted = db.delete("rules", TextUtils.isEmpty(where) ? "_id=" + _id : "_id=" + _id + " AND (" + where + ")", selectionArgs);
		} break;
		case 49:
			deleted = db.delete("uids", where, selectionArgs);
			break;
		case 50: {
			String _id = uri.getPathSegments().get(1);
			deleted = db.delete("uids", TextUtils.isEmpty(where) ? "_id=" + _id : "_id=" + _id + " AND (" + where + ")", selectionArgs);
		} break;
		case 65:
			deleted = db.delete("ips", where, selectionArgs);
			break;
		case 66: {
			String _id = uri.getPathSegments().get(1);
			deleted = db.delete("ips", TextUtils.isEmpty(where) ? "_id=" + _id : "_id=" + _id + " AND (" + where + ")", selectionArgs);
		} break;
		case 81:
			deleted = db.delete("schedules", where, selectionArgs);
			break;
		case 82: {
			String _id = uri.getPathSegments().get(1);
			deleted = db.delete("schedules", TextUtils.isEmpty(where) ? "_id=" + _id : "_id=" + _id + " AND (" + where + ")", selectionArgs);
		} break;
		default:
			throw new IllegalArgumentException("Cannot delete from URL: " + uri);
		}
		// Returns the number of rows removed; observers are notified even when that number is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return deleted;
	}
}
