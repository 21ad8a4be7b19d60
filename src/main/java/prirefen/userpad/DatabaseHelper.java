package prirefen.userpad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the settings and the chosen chair, one text value per key.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "userpad.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "settings";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (key TEXT PRIMARY KEY, value TEXT)");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	/**
	 * Each call opens the database and closes it again, since the activity never closes it.
	 */
	public int getCount(String key) {
		SQLiteDatabase db = getReadableDatabase();
		try{
			return (int)DatabaseUtils.queryNumEntries(db, TABLE_NAME, "key = ?", new String[]{key});
		}
		finally{
			db.close();
		}
	}
	public void insertSingle(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLE_NAME, null, values);
		db.close();
	}
	public void updateSingle(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("value", value);
		SQLiteDatabase db = getWritableDatabase();
		db.update(TABLE_NAME, values, "key = ?", new String[]{key});
		db.close();
	}
	/**
	 * @return the value stored under key, or null when there is none
	 */
	public String querySingle(String key) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, new String[]{"value"}, "key = ?", new String[]{key}, null, null, null);
		try{
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
		finally{
			cursor.close();
			db.close();
		}
	}
}
