/*
 * SQLite store of JSON strings keyed by a control name, in table jsondata of database AmigoDb.
 * addControlJsonData inserts a new row and updateControlDate rewrites every row with the key.
 * getSelectedControlData returns the first match or an empty string, and deleteRecord removes all
 * rows with the key. Nothing stops duplicate keys, so callers choose between add and update.
 */
package com.ralvatra.driver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHandler extends SQLiteOpenHelper{
	private static final String TAG = "ConnectDB";
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_NAME = "AmigoDb";

	private static final String TABLE_NAME = "jsondata";

	public DBHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// control_name is not unique, so adding the same key twice stores two rows.
		String CREATE_CONTACTS_TABLE = "create table "+TABLE_NAME+" (id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"control_name TEXT,json TEXT)";
		db.execSQL(CREATE_CONTACTS_TABLE);
		Log.d(TAG,"Table Create Successfully");
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);

		// Create tables again
		onCreate(db);
	}

	public void addControlJsonData(String keyName, String jsonData){

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("control_name", keyName);
		values.put("json", jsonData);

		db.insert(TABLE_NAME, null, values);
		db.close(); // Closing database connection
		
		Log.d(TAG,"Insert Successfully");

	}

	/**
	 * Returns "" when no row matches; with duplicate keys it returns whichever row the query
	 * yields first.
	 */
	public String getSelectedControlData(String name){
		String selectQuery = "SELECT json FROM "+TABLE_NAME+" Where control_name=?";
		String result_data="";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(name) });
		if(cursor.moveToFirst()) {
			result_data=cursor.getString(0);
		}
		cursor.close();



		return result_data;
	}


	/**
	 * Returns the number of rows changed, so 0 means the key is absent and a caller can add it
	 * instead.
	 */
	public int updateControlDate(String keyName, String jsonData){
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("control_name", keyName);
		values.put("json", jsonData);

		Log.d(TAG,"Update Successfully");

		return db.update(TABLE_NAME, values, "control_name = ?",new String[] { keyName });

	}
	
	/**
	 * Counts by loading every row into a cursor.
	 */
	public int getRowCount()
	{
		String countQuery = "SELECT * FROM "+TABLE_NAME;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		
		Log.d(TAG,"Count:"+cursor.getCount());
		
		int cnt = cursor.getCount();
		
		cursor.close();
		db.close();
		// return count
		return cnt;
	}
	
	/**
	 * The logging loop leaves the returned cursor past its last row, so callers must call
	 * moveToFirst before reading.
	 */
	public Cursor getAllDetails() {
		String selectQuery = "SELECT control_name,json FROM "+TABLE_NAME;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if(cursor.moveToFirst()) {
			do {
				Log.d(TAG,"Name:"+cursor.getString(0)+" Data:"+cursor.getString(1));

			} while (cursor.moveToNext());
		}
		db.close();
		return cursor;
	}
	
	/**
	 * Removes every row with this control name.
	 */
	public void deleteRecord(String kname)
	{
		SQLiteDatabase db = this.getReadableDatabase();

		db.execSQL("delete from "+ TABLE_NAME +" Where control_name=?", new Object[] { String.valueOf(kname) });
		db.close(); // Closing database connection
		
		Log.d(TAG,"Count:Record Deleted");
		
	}
}
