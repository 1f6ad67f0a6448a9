/*
 * Stores sent messages, drafts and SMS schedules in a local SQLite database through Android's
 * SQLiteOpenHelper, creating three tables on first open and rebuilding them when the version
 * changes. Sent-message rows map one to one onto SMSList objects, while each schedule row keeps
 * its whole list of SMSList recipients as one JSON array, passed through MFunctions.encrypt on
 * write and MFunctions.decrypt on read. Callers give raw SQL and bind arguments to the two read
 * methods, and a where clause to the sent-message update and delete; schedule update and delete go
 * by the ID column. Each read or write method gets the database from the helper on every call, so
 * no connection is kept in a field.
 */
package in.ixradex.discover_branding;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmsData extends SQLiteOpenHelper {
	/**
	 * The helper compares DB_VERSION with the version stored in the database file and runs
	 * onUpgrade when the stored one is lower, so raising it triggers the table rebuild below.
	 */
	final static String DB_NAME = "SMS_DATA";
	final static int DB_VERSION = 6;

	final static String TABLE_SENT = "SENT_SMS";
	/**
	 * ID is the key column of all three tables and MESSAGE is used by both the sent and drafts
	 * tables, so renaming either constant changes several tables at once.
	 */
	final static String ID = "ID";
	final static String SEND_TO_NAME = "SEND_TO_NAME";
	final static String CONTACT_ID = "CONTACT_ID";
	final static String SEND_TO = "SEND_TO";
	final static String MESSAGE = "MESSAGE";
	/**
	 * The column itself is named SENT_TIME; raw SQL passed to getSentSMS must use that string, not
	 * the constant's name.
	 */
	final static String SEND_TIME = "SENT_TIME";
	final static String UPDATE_TIME = "UPDATE_TIME";
	final static String STATUS = "STATUS";
	final static String SMS_COUNT = "SMS_COUNT";
	final static String IS_SENT = "IS_SENT";
	final static String IS_DELIVERED = "IS_DELIVERED";
	final static String DELIVERED_TIME = "DELIVERED_TIME";

	final static String TABLE_DRAFTS = "DRAFTS";
	final static String NUMBERS = "NUMBERS";
	/**
	 * Drafts declare these two columns as INTEGER, while the schedule table declares the same
	 * names as TEXT.
	 */
	final static String CREATED_AT = "CREATED_AT";
	final static String UPDATED_AT = "UPDATED_AT";

	final static String TABLE_SCHEDULE = "SCHEDULES";
	/**
	 * Holds the schedule's getOnlineID value, kept apart from the local autoincrement ID; in SQL
	 * the column is named SCHEDULE_ID.
	 */
	final static String SCHEDULE_ONLINE_ID = "SCHEDULE_ID";
	final static String SCHEDULE_TIME = "SCHEDULE_TIME";
	final static String SCHEDULE_DATA = "SCHEDULE_DATA";
	/**
	 * Stored as 1 or 0; in SQL the column is named SCHEDULE_COMPLETED.
	 */
	final static String IS_SCHEDULE_COMPLETED = "SCHEDULE_COMPLETED";
	final static String SCHEDULE_NAME = "SCHEDULE_NAME";
	/**
	 * Both repeat columns are in the create statement and are also added by onUpgrade to older
	 * schedule tables that lack them.
	 */
	final static String IS_SCHEDULE_REPEATS = "IS_SCHEDULE_REPEATS";
	final static String SCHEDULE_REPEAT_TYPE = "SCHEDULE_REPEAT_TYPE";

	private final static String TAG = "DA_SMSDATA";

	public SmsData(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// An empty suffix creates the final table names directly; onUpgrade reuses the same
		// builders with a version suffix to make temporary copies.
		String myQuery = getsentTableQuery("");
		db.execSQL(myQuery);

		myQuery = getDraftsTableQuery("");
		db.execSQL(myQuery);

		myQuery = getScheduleTableQuery("");
		db.execSQL(myQuery);
	}

	/**
	 * Each table is rebuilt in four steps: create a copy named with the new version as suffix,
	 * copy every row with SELECT *, drop the original and rename the copy. With newVersion 6,
	 * SENT_SMS_6 is created, filled from SENT_SMS and renamed back to SENT_SMS, so a column added
	 * to a builder appears in the table. Each table's steps sit in their own try blocks, so a
	 * failure on one table does not stop the others.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			String myQuery = getsentTableQuery("_" + newVersion);
			db.execSQL(myQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// SELECT * copies by position, so it only succeeds when the old table has as many
			// columns as the new one; if it throws, the DROP and RENAME are skipped and the
			// original table stays in use.
			db.execSQL("INSERT INTO SENT_SMS_" + newVersion + " SELECT * FROM SENT_SMS;");
			db.execSQL("DROP TABLE SENT_SMS;");
			db.execSQL("ALTER TABLE SENT_SMS_" + newVersion + " RENAME TO SENT_SMS;");

		} catch (Exception e) {
			Log.w(TAG, "onUpgrade: SENT TABLE-" + e);
			e.printStackTrace();
		}

		try {
			String myQuery = getDraftsTableQuery("_" + newVersion);
			db.execSQL(myQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			db.execSQL("INSERT INTO DRAFTS_" + newVersion + " SELECT * FROM DRAFTS;");
			db.execSQL("DROP TABLE DRAFTS;");
			db.execSQL("ALTER TABLE DRAFTS_" + newVersion + " RENAME TO DRAFTS;");
		} catch (Exception e) {
			Log.w(TAG, "onUpgrade: Drafts Table - " + e);
		}

		try {
			String myQuery = getScheduleTableQuery("_" + newVersion);
			db.execSQL(myQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			db.execSQL("INSERT INTO SCHEDULES_" + newVersion + " SELECT * FROM SCHEDULES;");
			db.execSQL("DROP TABLE SCHEDULES;");
			db.execSQL("ALTER TABLE SCHEDULES_" + newVersion + " RENAME TO SCHEDULES;");
		} catch (Exception e) {
			Log.w(TAG, "onUpgrade: Schedules Table - " + e);
		}

		// Add the repeat columns to the schedules table if they are missing
		try {
			Cursor cursor = db.rawQuery("PRAGMA table_info(" + SmsData.TABLE_SCHEDULE + ")", null);
			boolean is_schedule_table_repeat_field_available = false;
			boolean is_schedule_table_repeat_type_field_available = false;
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String col_name = cursor.getString(cursor.getColumnIndex("name"));
					if (col_name.equals(SmsData.IS_SCHEDULE_REPEATS)) {
						is_schedule_table_repeat_field_available = true;
					} else if (col_name.equals(SmsData.SCHEDULE_REPEAT_TYPE)) {
						is_schedule_table_repeat_type_field_available = true;
					}
				} while (cursor.moveToNext());
			}
			if (cursor != null) cursor.close();
			// Columns added this way are NULL in existing rows, which Cursor.getInt reads as 0, so
			// old schedules load as not repeating.
			if (!is_schedule_table_repeat_field_available) {
				String myQuery = "ALTER TABLE " + SmsData.TABLE_SCHEDULE + " ADD COLUMN " + SmsData.IS_SCHEDULE_REPEATS + " INTEGER";
				db.execSQL(myQuery);
			}
			if (!is_schedule_table_repeat_type_field_available) {
				String myQuery1 = "ALTER TABLE " + SmsData.TABLE_SCHEDULE + " ADD COLUMN " + SmsData.SCHEDULE_REPEAT_TYPE + " TEXT";
				db.execSQL(myQuery1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The suffix is appended to the table name so onUpgrade can build a parallel copy; the column
	 * order here is the order SELECT * fills, so it must match the existing table's order for
	 * values to land in the right columns.
	 */
	private String getsentTableQuery(String table_suffix) {
		String myQuery = "CREATE TABLE IF NOT EXISTS " + TABLE_SENT + table_suffix + " (";
		myQuery += ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
		myQuery += SEND_TO + " TEXT, ";
		myQuery += SEND_TO_NAME + " TEXT, ";
		myQuery += CONTACT_ID + " INTEGER, ";
		myQuery += MESSAGE + " TEXT,";
		myQuery += SMS_COUNT + " INTEGER, ";
		myQuery += STATUS + " TEXT, ";
		myQuery += SEND_TIME + " TEXT, ";
		myQuery += UPDATE_TIME + " TEXT, ";
		myQuery += IS_SENT + " INTEGER, ";
		myQuery += IS_DELIVERED + " INTEGER, ";
		myQuery += DELIVERED_TIME + " TEXT";
		myQuery += ");";
		return myQuery;
	}

	private String getDraftsTableQuery(String table_suffix) {
		String myQuery = "CREATE TABLE IF NOT EXISTS " + TABLE_DRAFTS + table_suffix + " (";
		myQuery += ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
		myQuery += NUMBERS + " TEXT, ";
		myQuery += MESSAGE + " TEXT, ";
		myQuery += CREATED_AT + " INTEGER, ";
		myQuery += UPDATED_AT + " INTEGER";
		myQuery += ");";
		return myQuery;
	}

	/**
	 * The repeat columns come last, which matches where ALTER TABLE ADD COLUMN puts them on older
	 * tables, so the positional copy in onUpgrade lines up for both.
	 */
	private String getScheduleTableQuery(String table_suffix) {
		String myQuery = "CREATE TABLE IF NOT EXISTS " + TABLE_SCHEDULE + table_suffix + " (";
		myQuery += ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
		myQuery += SCHEDULE_ONLINE_ID + " INTEGER,";
		myQuery += SCHEDULE_NAME + " TEXT, ";
		myQuery += SCHEDULE_DATA + " TEXT, ";
		myQuery += SCHEDULE_TIME + " TEXT, ";
		myQuery += CREATED_AT + " TEXT, ";
		myQuery += UPDATED_AT + " TEXT, ";
		myQuery += IS_SCHEDULE_COMPLETED + " INTEGER, ";
		myQuery += IS_SCHEDULE_REPEATS + " INTEGER, ";
		myQuery += SCHEDULE_REPEAT_TYPE + " TEXT";
		myQuery += ");";
		return myQuery;
	}

	/**
	 * Opening a writable database is the test; a SQLiteException during the open gives false.
	 */
	Boolean isOpen() {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			return db.isOpen();
		} catch (SQLiteException e) {
			new Exception("Error: Offline database not open - " + e.getMessage());
			return false;
		}

	}

	/**
	 * The two booleans are written as 1 or 0; the return value is the new row ID, or -1 when the
	 * insert fails, as SQLiteDatabase.insert reports it.
	 */
	long insertSentSMS(SMSList sms) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put(SEND_TO, sms.getSendTo());
		cv.put(SEND_TO_NAME, sms.getSendToName());
		cv.put(CONTACT_ID, sms.getcID());
		cv.put(MESSAGE, sms.getMessage());
		cv.put(SMS_COUNT, sms.getSmsCount());
		cv.put(STATUS, sms.getStatus());
		cv.put(SEND_TIME, sms.getSendTime());
		cv.put(UPDATE_TIME, sms.getUpdateTime());
		cv.put(IS_SENT, sms.isSent() ? 1 : 0);
		cv.put(IS_DELIVERED, sms.isDelivered() ? 1 : 0);
		cv.put(DELIVERED_TIME, sms.getDeliveredTime());
		return db.insert(TABLE_SENT, null, cv);
	}

	/**
	 * The caller's SQL must return ID, SEND_TO, MESSAGE, SMS_COUNT, STATUS, SENT_TIME,
	 * UPDATE_TIME, IS_SENT, IS_DELIVERED and DELIVERED_TIME, since each is looked up by name and
	 * read from every row.
	 */
	ArrayList<SMSList> getSentSMS(String querry, String[] prepared_statement) {
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<SMSList> list = new ArrayList<SMSList>();
		Cursor cursor = db.rawQuery(querry, prepared_statement);
		if ((cursor != null) && cursor.moveToFirst()) {
			do {
				SMSList tempList = new SMSList();

				tempList.setId(cursor.getInt(cursor.getColumnIndex(ID)));
				tempList.setSendTo(cursor.getString(cursor.getColumnIndex(SEND_TO)));
				tempList.setMessage(cursor.getString(cursor.getColumnIndex(MESSAGE)));
				tempList.setSmsCount(cursor.getInt(cursor.getColumnIndex(SMS_COUNT)));
				tempList.setStatus(cursor.getString(cursor.getColumnIndex(STATUS)));
				tempList.setSendTime(cursor.getString(cursor.getColumnIndex(SEND_TIME)));
				tempList.setUpdateTime(cursor.getString(cursor.getColumnIndex(UPDATE_TIME)));
				// Any stored value above zero counts as true, which covers the 1 written by
				// insertSentSMS.
				tempList.setSent(cursor.getInt(cursor.getColumnIndex(IS_SENT)) > 0);
				tempList.setDelivered(cursor.getInt(cursor.getColumnIndex(IS_DELIVERED)) > 0);
				tempList.setDeliveredTime(cursor.getString(cursor.getColumnIndex(DELIVERED_TIME)));
				list.add(tempList);
			} while (cursor.moveToNext());
		}
		if (cursor != null) cursor.close();

		// When no row matched, null is returned rather than an empty list, so callers must check
		// for null; getSchedule returns an empty list instead.
		if (list.size() > 0) {
			return list;
		}
		return null;
	}

	/**
	 * Returns the number of rows changed; a null whereClause updates every sent row.
	 */
	int updateSentSMS(ContentValues cv, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.update(TABLE_SENT, cv, whereClause, whereArgs);
	}

	/**
	 * Returns the number of rows removed; a null whereClause deletes every sent row.
	 */
	int deleteSentSms(String whereClause, String[] whereArgs) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete(TABLE_SENT, whereClause, whereArgs);
	}

	/**
	 * If a positive ID is already present in the table, this returns -1, the same value a failed
	 * insert gives, and nothing is written. A positive ID is stored as given, with the online id;
	 * otherwise the table assigns the ID.
	 */
	long insertSchedule(SmsSchedule mSchedule) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (mSchedule.getId() > 0) {
			// The lookup reuses getSchedule, which fully decodes the matching row, although only
			// whether a row exists matters here.
			ArrayList<SmsSchedule> existing_schedules = getSchedule("SELECT * FROM " + SmsData.TABLE_SCHEDULE + " WHERE ID = ?", new String[]{String.valueOf(mSchedule.getId())});
			if (existing_schedules != null && existing_schedules.size() > 0) return -1;
		}

		ContentValues cv_sch = new ContentValues();
		// If building the JSON or MFunctions.encrypt throws, including when getSmsList returns
		// null, SCHEDULE_DATA is left out and the row is still inserted without it.
		try {
			JSONArray mSmsListJSON = new JSONArray();
			// Only these six fields per message are saved here; status, send, update and delivery
			// times and the per-message id are written only by updateSchedule.
			for (SMSList mSms : mSchedule.getSmsList()) {
				JSONObject mJSmsList = new JSONObject();
				mJSmsList.put("cID", mSms.getcID());
				mJSmsList.put("route", mSms.getRoute());
				mJSmsList.put("sendToName", mSms.getSendToName());
				mJSmsList.put("sendTo", mSms.getSendTo());
				mJSmsList.put("message", mSms.getMessage());
				mJSmsList.put("smsCount", mSms.getSmsCount());
				mSmsListJSON.put(mJSmsList);
			}
			String encryptedMessages = MFunctions.encrypt(mSmsListJSON.toString());

			cv_sch.put(SCHEDULE_DATA, encryptedMessages);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Timestamps go in as decimal text, which getSchedule parses back with Long.parseLong.
		cv_sch.put(SCHEDULE_TIME, String.valueOf(mSchedule.getTime()));
		cv_sch.put(CREATED_AT, String.valueOf(mSchedule.getCreatedAt()));
		cv_sch.put(UPDATED_AT, String.valueOf(mSchedule.getUpdatedAt()));
		cv_sch.put(SCHEDULE_NAME, mSchedule.getName());
		cv_sch.put(IS_SCHEDULE_COMPLETED, mSchedule.isCompleted() ? 1 : 0);
		cv_sch.put(IS_SCHEDULE_REPEATS, mSchedule.isRepeat() ? 1 : 0);
		cv_sch.put(SCHEDULE_REPEAT_TYPE, mSchedule.getRepeatType());
		if (mSchedule.getId() > 0) cv_sch.put(ID, mSchedule.getId());
		cv_sch.put(SCHEDULE_ONLINE_ID, mSchedule.getOnlineID());
		return db.insert(TABLE_SCHEDULE, null, cv_sch);
	}

	/**
	 * Each row becomes an SmsSchedule with its message list decoded; when nothing matches, the
	 * result is an empty list, not null.
	 */
	ArrayList<SmsSchedule> getSchedule(String querry, String[] prepared_statement) {
		ArrayList<SmsSchedule> list = new ArrayList<SmsSchedule>();
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(querry, prepared_statement);
		if ((cursor != null) && cursor.moveToFirst()) {
			do {

				SmsSchedule mTempSchedule = new SmsSchedule();
				mTempSchedule.setId(cursor.getInt(cursor.getColumnIndex(ID)));
				mTempSchedule.setOnlineID(cursor.getInt(cursor.getColumnIndex(SCHEDULE_ONLINE_ID)));
				mTempSchedule.setName(cursor.getString(cursor.getColumnIndex(SCHEDULE_NAME)));
				// SCHEDULE_TIME, UPDATED_AT and CREATED_AT must hold numeric text: these parses
				// sit outside the try block, so a NULL or non-numeric value throws out of the
				// method.
				mTempSchedule.setTime(Long.parseLong(cursor.getString(cursor.getColumnIndex(SCHEDULE_TIME))));
				mTempSchedule.setUpdatedAt(Long.parseLong(cursor.getString(cursor.getColumnIndex(UPDATED_AT))));
				mTempSchedule.setCreatedAt(Long.parseLong(cursor.getString(cursor.getColumnIndex(CREATED_AT))));
				// Only the exact value 1 counts as true here, unlike the above-zero test in
				// getSentSMS.
				mTempSchedule.setCompleted(cursor.getInt(cursor.getColumnIndex(IS_SCHEDULE_COMPLETED)) == 1);
				mTempSchedule.setRepeat(cursor.getInt(cursor.getColumnIndex(IS_SCHEDULE_REPEATS)) == 1);
				mTempSchedule.setRepeatType(cursor.getString(cursor.getColumnIndex(SCHEDULE_REPEAT_TYPE)));

				String i_encryptedMessages = cursor.getString(cursor.getColumnIndex(SCHEDULE_DATA));
				// An exception while decrypting or parsing is caught for this row alone: the
				// schedule is still added, keeping the messages read before the error, and
				// totalMessages stays at its default 0.
				try {
					JSONArray mSmsListJSON = new JSONArray(MFunctions.decrypt(i_encryptedMessages));
					int total_messages = 0;
					for (int i = 0; i < mSmsListJSON.length(); i++) {
						SMSList mSms = new SMSList();
						JSONObject mSmsListJO = mSmsListJSON.getJSONObject(i);
						mSms.setcID(mSmsListJO.getInt("cID"));
						mSms.setRoute(mSmsListJO.getString("route"));
						// The key can be absent because JSONObject.put removes a key whose value
						// is null, so a message saved without a name has no sendToName entry.
						if (mSmsListJO.has("sendToName") && mSmsListJO.getString("sendToName") != null) {
							mSms.setSendToName(mSmsListJO.getString("sendToName"));
						}
						mSms.setSendTo(mSmsListJO.getString("sendTo"));
						mSms.setMessage(mSmsListJO.getString("message"));
						mSms.setSmsCount(mSmsListJO.getInt("smsCount"));
						// The total sums smsCount across entries, for example counts 2, 1 and 3
						// give 6.
						total_messages += mSmsListJO.getInt("smsCount");
						// These keys are written only by updateSchedule, so entries saved by
						// insertSchedule lack them, and any whose value was null at update time is
						// absent as well.
						if (mSmsListJO.has("id")) {
							mSms.setId(mSmsListJO.getInt("id"));
						}
						if (mSmsListJO.has("updateTime")) {
							mSms.setUpdateTime(mSmsListJO.getString("updateTime"));
						}
						if (mSmsListJO.has("status")) {
							mSms.setStatus(mSmsListJO.getString("status"));
							// A status of success in any letter case marks the message as sent;
							// other statuses leave the sent flag as it was.
							if (mSms.getStatus().toLowerCase().equals("success")) {
								mSms.setSent(true);
							}
						}
						if (mSmsListJO.has("sendTime")) {
							mSms.setSendTime(mSmsListJO.getString("sendTime"));
						}
						if (mSmsListJO.has("deliveredTime")) {
							mSms.setDeliveredTime(mSmsListJO.getString("deliveredTime"));
						}
						mTempSchedule.addSms(mSms);
					}
					mTempSchedule.setTotalMessages(total_messages);
				} catch (Exception e) {
					e.printStackTrace();
				}

				list.add(mTempSchedule);
			} while (cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
		return list;
	}

	/**
	 * Overwrites name, online id, time, update time, repeat fields, message list and completed
	 * flag of the row whose ID equals the schedule's ID; CREATED_AT is not changed. True means at
	 * least one row was updated, so false means no row has that ID.
	 */
	boolean updateSchedule(SmsSchedule mSchedule) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv_sch = new ContentValues();
		cv_sch.put(SCHEDULE_NAME, mSchedule.getName());
		cv_sch.put(SCHEDULE_ONLINE_ID, mSchedule.getOnlineID());
		// Time values go in as numbers here but as text in insertSchedule; the TEXT column
		// affinity stores both as text, so getSchedule can parse either.
		cv_sch.put(SCHEDULE_TIME, mSchedule.getTime());
		cv_sch.put(UPDATED_AT, mSchedule.getUpdatedAt());
		cv_sch.put(IS_SCHEDULE_REPEATS, mSchedule.isRepeat() ? 1 : 0);
		cv_sch.put(SCHEDULE_REPEAT_TYPE, mSchedule.getRepeatType());

		// IS_SCHEDULE_COMPLETED is set inside this try, so if encoding throws, neither the message
		// list nor the completed flag is updated, while the other fields still are.
		try {
			JSONArray mSmsListJSON = new JSONArray();
			for (SMSList mSms : mSchedule.getSmsList()) {
				JSONObject mJSmsList = new JSONObject();
				mJSmsList.put("cID", mSms.getcID());
				mJSmsList.put("route", mSms.getRoute());
				mJSmsList.put("sendToName", mSms.getSendToName());
				mJSmsList.put("sendTo", mSms.getSendTo());
				mJSmsList.put("message", mSms.getMessage());
				mJSmsList.put("smsCount", mSms.getSmsCount());
				// These extra keys are what getSchedule reads back as each message's status, send
				// time, update time, id and delivery time.
				mJSmsList.put("status", mSms.getStatus());
				mJSmsList.put("sendTime", mSms.getSendTime());
				mJSmsList.put("updateTime", mSms.getUpdateTime());
				mJSmsList.put("id", mSms.getId());
				mJSmsList.put("deliveredTime", mSms.getDeliveredTime());
				mSmsListJSON.put(mJSmsList);
			}
			String encryptedMessages = MFunctions.encrypt(mSmsListJSON.toString());
			cv_sch.put(SCHEDULE_DATA, encryptedMessages);
			cv_sch.put(IS_SCHEDULE_COMPLETED, mSchedule.isCompleted() ? 1 : 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The ID is bound as text and SQLite converts it for the integer key, so "7" matches the
		// row with ID 7.
		int result = db.update(TABLE_SCHEDULE, cv_sch, ID + " = ?", new String[]{String.valueOf(mSchedule.getId())});

		return result > 0;
	}

	/**
	 * Returns true only when a row was removed; an ID not in the table gives false.
	 */
	boolean deleteSchedule(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		int result = db.delete(TABLE_SCHEDULE, ID + " = ?", new String[]{String.valueOf(id)});
		return result > 0;
	}
}
