package com.calroLio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * @description DB Adapter for the stored locations and their wifi network models.
 */
public class LocationDbAdapter {

	//The values of the Int fields when they are set and have not been read from the database yet.
	public static final int UNSET_AVG_VALUE = 0;
	
	//Table columns
	public static final String KEY_ROWID = "_id";
	public static final String KEY_BSSID = "bssid";
	// Signal Strength information
	public static final String KEY_AVG_VALUE = "avg";
	public static final String KEY_MIN_VALUE = "max";
	public static final String KEY_MAX_VALUE = "min";
	public static final String KEY_CONNECTED = "conn";
	// Location specific constants
	public static final String KEY_LOCATION_NAME = "name";
	public static final String KEY_NUMLOCATED = "num_located";
	public static final String KEY_LASTUSE = "last_use";
	
	public static final String KEY_CTEXT = "cname";
	
	private static final String DATABASE_TABLE_LOCATION = "location";
	private static final String DATABASE_TABLE_MODEL = "location_model";
	/**
	 * Raising this number runs onUpgrade, which drops both tables, so every stored location and
	 * model is lost.
	 */
	private static final int DATABASE_VERSION = 6;
	private static final String DATABASE_NAME = "Locations";
	
	private static final String DB_CREATE_LOCATION = "create table "
			+ DATABASE_TABLE_LOCATION + " (" + KEY_ROWID
			+ " integer primary key autoincrement, " +
			  KEY_LOCATION_NAME + " text not null, " +
			  KEY_NUMLOCATED+ " integer, " +
			  KEY_LASTUSE + " text, " +
			  KEY_CTEXT + " text" +
			");";
	
	/**
	 * Model rows carry the location's _id as a plain integer with no key or constraint, so one
	 * location owns many rows, one per stored BSSID. Nothing removes them with the location;
	 * deleteLocation and deleteLocationModel do it.
	 */
	private static final String DB_CREATE_MODEL = "create table "
			+ DATABASE_TABLE_MODEL + " (" + KEY_ROWID + " integer, " + KEY_BSSID
			+ " text not null, " + KEY_AVG_VALUE + " double, " + KEY_MIN_VALUE
			+ " integer, " + KEY_MAX_VALUE + " integer, " + KEY_CONNECTED
			+ " integer);";
	
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	
	private final Context ctx; 

	/**
	 * Creates both tables on first open and rebuilds them on any version change.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {	
			db.execSQL(DB_CREATE_LOCATION);
			db.execSQL(DB_CREATE_MODEL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// No data is migrated: both tables are dropped before onCreate recreates them.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_LOCATION);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MODEL);
			onCreate(db);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public LocationDbAdapter(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Open the location database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public LocationDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(ctx);
		// Must run before any other method; until then mDb is null, and only getLocationId checks
		// for that.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * Insert a location to the Db, replacing any existing location with the
	 * same name.
	 * 
	 * @param location
	 *            name of the location to insert
	 * @return value of new row index
	 */
	public long addLocation(String location) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_LOCATION_NAME, location);
		initialValues.put(KEY_NUMLOCATED, 1);
		// Stored as a millisecond count in a text column; LocationViewer reads it back with
		// Long.parseLong.
		initialValues.put(KEY_LASTUSE, System.currentTimeMillis());
		// Removing an existing row of the same name keeps names unique. Its model rows go with it,
		// and the new row gets a fresh autoincrement id, so models must be stored again under the
		// returned id.
		this.deleteIfExists(location);
		return mDb.insert(DATABASE_TABLE_LOCATION, null, initialValues);
	}
	public Cursor fetchAllLocations(){
		return mDb.query(DATABASE_TABLE_LOCATION, new String[] { KEY_ROWID,
				KEY_LOCATION_NAME, KEY_NUMLOCATED, KEY_LASTUSE }, null, null, null, null,
				null);
	}
	//call before insertion, to make sure no duplicate rows exist for a new location.
	public void deleteIfExists(String location){
		// getLocationId returns -1 when nothing matches, so only an existing row is deleted.
		long id = this.getLocationId(location);
		if (id >= 0){
			this.deleteLocation(id);
		}
	}
	public long getMaxId(){
		long ret;
		// An aggregate query yields one row even on an empty table, so -1 comes back only for a
		// null cursor.
		Cursor c = mDb.rawQuery("SELECT MAX(_id) FROM location", null);		
		if (c == null || c.getCount() == 0) {
			ret = -1;
		} else {
			c.moveToFirst();
			ret = c.getLong(0);
			c.close();
		}
		return ret;
	}
	/**
	 * Returns the stored visit count, or -1 when no row has this id.
	 */
	public int getLastNumUse(long id){
		int ret;
		Cursor mCursor = mDb.query(true, DATABASE_TABLE_LOCATION, new String[] { KEY_NUMLOCATED }, KEY_ROWID
				+ "=" + id, null, null, null, null, null);
		if (mCursor == null || mCursor.getCount() == 0) {
			ret = -1;
			if (mCursor != null)
				mCursor.close();
		} else {
			mCursor.moveToFirst();
			ret = mCursor.getInt(0);
			mCursor.close();
		}
		return ret;
	}
	
	public boolean incrementAndTouchLocation(long id) {
		// A result of -1 means no such row, so nothing is written and false is returned.
		int increment = this.getLastNumUse(id);
		if (increment < 0){
			return false;
		}else{
			increment++;
			ContentValues args = new ContentValues();
			args.put(KEY_NUMLOCATED, increment);
			args.put(KEY_LASTUSE, "" + System.currentTimeMillis());
			// True only when at least one row changed.
			return mDb.update(DATABASE_TABLE_LOCATION, args, KEY_ROWID
					+ "=" + id, null) > 0;
		}
	}
	public boolean updateComment(long id, String comment) {
		ContentValues args = new ContentValues();
		args.put(KEY_CTEXT, comment);
		return mDb.update(DATABASE_TABLE_LOCATION, args, KEY_ROWID + "=" + id,
				null) > 0;
	}
	/**
	 * Returns null both when the row is missing and when no comment was ever stored.
	 */
	public String getComment(long id){
		Cursor mCursor = mDb.query(true, DATABASE_TABLE_LOCATION, new String[] { KEY_CTEXT }, KEY_ROWID
				+ "=" + id, null, null, null, null, null);
		String ret;
		if (mCursor == null || mCursor.getCount() == 0) {
			ret = null;
			if (mCursor != null)
				mCursor.close();
		} else {
			mCursor.moveToFirst();
			ret = mCursor.getString(0);
			mCursor.close();
		}
		return ret;
	}
	
	public long getLocationId(String loc) {
		long ret;
		Cursor mCursor;
		if (mDb == null) {
			Log.e("DBHelper", "mDb is null");
			ret = -1;
		} else {
			// Only the exact name matches; the first matching row's id is returned.
			mCursor = mDb.query(true, DATABASE_TABLE_LOCATION, new String[] {
					KEY_ROWID, KEY_LOCATION_NAME }, KEY_LOCATION_NAME
					+ " = ?", new String[] { loc }, null, null, null, null);
			if (mCursor == null)
				ret = -1;
			else if (mCursor != null && mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				ret = mCursor.getLong(mCursor.getColumnIndex(KEY_ROWID));
				mCursor.close();
			}else{
				mCursor.close();
				ret = -1;
			}
		}
		return ret;
	}

	/**
	 * Return a Cursor positioned at the location that matches the given rowId
	 * 
	 * @param rowId
	 *            id of location to retrieve
	 * @return Cursor positioned to matching location, if found
	 */
	public Cursor fetchLocation(long rowId) throws SQLException {
		// The cursor is moved to its first row; with no match it is empty, and the caller must
		// check and close it.
		Cursor mCursor =
				mDb.query(true, DATABASE_TABLE_LOCATION, new String[] {
						KEY_ROWID, KEY_LOCATION_NAME }, KEY_ROWID
						+ "=" + rowId, null,
						null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;

	}

	/**
	 * Delete the location with the given rowId together with its model
	 * 
	 * @param rowId
	 *            id of location to delete
	 * @return always true
	 */
	public boolean deleteLocation(long rowId) {
		// Both tables are cleared by the same id, so no model rows are left without their
		// location.
		mDb.delete(DATABASE_TABLE_LOCATION, KEY_ROWID + "=" + rowId,
				null);
		mDb.delete(DATABASE_TABLE_MODEL, KEY_ROWID + "=" + rowId,
				null);
		return true;
	}
	//delete all model rows of the given location
	public boolean deleteLocationModel(long rowId){
		mDb.delete(DATABASE_TABLE_MODEL, KEY_ROWID
				+ "=" + rowId, null);
		return true;
	}
	public Cursor fetchLocationModel(long id) throws SQLException {

		Cursor mCursor =
				mDb.query(true, DATABASE_TABLE_MODEL, new String[] {
						KEY_ROWID, KEY_BSSID, KEY_AVG_VALUE, KEY_MAX_VALUE, KEY_MIN_VALUE,
						KEY_CONNECTED }, KEY_ROWID
						+ "=" + id, null,
						null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Same as the six-argument form with connected set to 0. Each call inserts a new row; an
	 * existing row for the same id and BSSID is not replaced.
	 */
	public long storeSingleModel(long id, String bssid, double avg,
			double max, double min) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROWID, id);
		initialValues.put(KEY_BSSID, bssid);
		initialValues.put(KEY_AVG_VALUE, avg);
		initialValues.put(KEY_MAX_VALUE, max);
		initialValues.put(KEY_MIN_VALUE, min);
		initialValues.put(KEY_CONNECTED, 0);
		// Returns the new row id, or -1 if the insert failed.
		return mDb.insert(DATABASE_TABLE_MODEL, null, initialValues);
	}
	public long storeSingleModel(long id, String bssid, double avg,
			double max, double min, int connected) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROWID, id);
		initialValues.put(KEY_BSSID, bssid);
		initialValues.put(KEY_AVG_VALUE, avg);
		initialValues.put(KEY_MAX_VALUE, max);
		initialValues.put(KEY_MIN_VALUE, min);
		initialValues.put(KEY_CONNECTED, connected);
		return mDb.insert(DATABASE_TABLE_MODEL, null, initialValues);
	}
}
