/*
 * Keeps contacts, groups and SMS templates in a local SQLite database and converts rows to and
 * from ContactsList, GroupList and SMSTemplateList objects. A group stores its members as
 * comma-separated text of contact row IDs. getGroupList counts that text, getGroupContacts builds
 * a query from it, and deleteContact checks it before deleting. The three tables are created in
 * onCreate and rebuilt by onUpgrade from the same schema builders. getContacts, getGroupList,
 * getGroupContacts and getTemplates return null rather than an empty list when nothing matches, so
 * callers must check for null.
 */
package in.ixradex.discover_branding;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

class ContactsMysql extends SQLiteOpenHelper {

    private static final String TAG = "DS_CONTACTS_DATA";
    /**
     * Passed to the helper as the schema version; raising it makes the framework call onUpgrade on
     * an existing database, with this value as newVersion.
     */
    public static final int CONTACT_DATA_VERSION = 3;
    public static final String DB = "CONTACTS";
    public static final String CONTACT_TABLE = "CONTACT_TABLE";
    public static final String ID = "ID";
    public static final String CONTACT_ID = "CONTACT_ID";
    public static final String CONTACT_GROUP_CODE = "GROUP_CODE";
    public static final String CONTACT_NAME = "CONTACT_NAME";
    public static final String CONTACT_IMAGE = "CONTACT_IMAGE";
    public static final String CONTACT_NUMBER = "CONTACT_NUMBER";
    public static final String CONTACT_EMAIL = "CONTACT_EMAIL";
    public static final String CONTACT_ADDRESS1 = "CONTACT_ADDRESS1";
    public static final String CONTACT_ADDRESS2 = "CONTACT_ADDRESS2";
    public static final String CONTACT_CITY = "CONTACT_CITY";
    public static final String CONTACT_STATE = "CONTACT_STATE";

    public static final String CONTACT_DOB = "CONTACT_DOB";
    public static final String CONTACT_OCCUPATION = "CONTACT_OCCUPATION";
    public static final String CONTACT_DESIGNATION = "CONTACT_DESIGNATION";
    public static final String CONTACT_TAGS = "CONTACT_TAGS";
    public static final String CONTACT_MARRIED = "CONTACT_MARRIED";

    public static final String GROUP_TABLE = "GROUPS";
    /**
     * The group key column is _ID, unlike the ID column of the contact and template tables.
     */
    public static final String GROUP_ID = "_ID";
    public static final String GROUP_NAME = "GROUP_NAME";
    public static final String GROUP_CONTACTS = "GROUP_CONTACTS";

    static final String SMS_TABLE = "SMS_TABLE";

    static final String SMS_TEMPLATES_TABLE = "TEMPLATES";
    static final String SMS_TEMPLATES_NAME = "NAME";
    static final String SMS_TEMPLATES_TEMPLATE = "TEMPLATE";
    static final String SMS_TEMPLATES_KEYS = "MESSAGE_KEYS";

    static final String SMS_SEND_TO = "SEND_TO";
    static final String SMS_SEND_FROM = "SEND_FROM";
    static final String SMS_MESSAGE = "MESSAGE";
    static final String SMS_SEND_TIME = "SENT_AT";
    static final String SMS_SEND_STATUS = "STATUS";
    static final String SMS_STATUS_UPDATE_AT = "STATUS_UPDATE_AT";


    Context context;

    public ContactsMysql(Context context) {
        super(context, DB, null, CONTACT_DATA_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // An empty suffix gives the final table names.
        String sql = getContactsTableQyery("");

        db.execSQL(sql);


        sql = getGroupTableQuery("");
        db.execSQL(sql);

        sql = getSmsTemplatesTableQuery("");
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        try{

            // Each table is rebuilt in four steps: create a copy named with the version suffix
            // (CONTACT_TABLE_3 for version 3), copy every row with SELECT *, drop the old table,
            // and rename the copy. SELECT * copies by column position, so the old and new tables
            // need the same number of columns in the same order.
            String Query = getContactsTableQyery("_" + newVersion) +

                    "INSERT INTO " + CONTACT_TABLE + "_" + newVersion + " SELECT * FROM " + CONTACT_TABLE +
                    ";DROP TABLE " + CONTACT_TABLE + ";ALTER TABLE " + CONTACT_TABLE + "_" + newVersion + " RENAME TO " + CONTACT_TABLE +";";

            // execSQL runs one statement at a time, so the script is split on ';'. String.split
            // drops the empty piece after the final ';'.
            for (String statement : Query.split(";"))
                db.execSQL(statement);

        }catch (Exception e){
            // A failure is only logged. The group and template tables are still rebuilt, each in
            // its own try.
            Log.w(TAG, "onUpgrade: Contacts Table - " + e);
        }

        try{

            String Query = getGroupTableQuery("_" + newVersion) +

                    "INSERT INTO " + GROUP_TABLE + "_" + newVersion + " SELECT * FROM " + GROUP_TABLE +
                    ";DROP TABLE " + GROUP_TABLE + ";ALTER TABLE " + GROUP_TABLE + "_" + newVersion + " RENAME TO " + GROUP_TABLE +";";
            for (String statement : Query.split(";"))
                db.execSQL(statement);

        }catch (Exception e) {
            Log.w(TAG, "onUpgrade: Group Table - " + e);
        }

        try{
            String Query = getSmsTemplatesTableQuery("_" + newVersion) +

                    "INSERT INTO " + SMS_TEMPLATES_TABLE + "_" + newVersion + " SELECT * FROM " + SMS_TEMPLATES_TABLE +
                    ";DROP TABLE " + SMS_TEMPLATES_TABLE + ";ALTER TABLE " + SMS_TEMPLATES_TABLE + "_" + newVersion + " RENAME TO " + SMS_TEMPLATES_TABLE +";";
            for (String statement : Query.split(";"))
                db.execSQL(statement);

        }catch (Exception e) {
            Log.w(TAG, "onUpgrade: SMS_TEMPLATES - " + e);
        }

    }


    /**
     * The suffix is appended to the table name so onUpgrade can build a copy beside the old table.
     * The text ends in ';' so it can be joined to the upgrade script and split again.
     */
    private String getContactsTableQyery(String CURRENT_VERSION){

        String sql = "CREATE TABLE " + CONTACT_TABLE + CURRENT_VERSION + "(" +
                ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CONTACT_ID + " TEXT, " +
                CONTACT_GROUP_CODE + " INTEGER, " +
                CONTACT_NAME + " TEXT, " +
                CONTACT_NUMBER + " TEXT, " +
                CONTACT_EMAIL + " TEXT, " +
                CONTACT_ADDRESS1 + " TEXT, " +
                CONTACT_ADDRESS2 + " TEXT, " +
                CONTACT_CITY + " TEXT, " +
                CONTACT_STATE + " TEXT, " +
                CONTACT_IMAGE + " TEXT, " +
                CONTACT_DOB + " TEXT, " +
                CONTACT_OCCUPATION + " TEXT, " +
                CONTACT_DESIGNATION + " TEXT, " +
                CONTACT_TAGS + " TEXT, " +
                CONTACT_MARRIED + " INTEGER" +
                ");";

        return sql;
    }


    /**
     * Same pattern as the contact table, with an _ID key and the member list stored as text.
     */
    private String getGroupTableQuery(String CURRENT_VERSION){

        String sql = "CREATE TABLE " + GROUP_TABLE + CURRENT_VERSION + " (" +
                GROUP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                GROUP_NAME + " TEXT, " +
                GROUP_CONTACTS + " TEXT" +
                ");";

        return sql;
    }

    /**
     * Same pattern again, for SMS templates keyed by ID.
     */
    private String getSmsTemplatesTableQuery(String CURRENT_VERSION){

        String sql = "CREATE TABLE " + SMS_TEMPLATES_TABLE + CURRENT_VERSION + " (" +
                ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                SMS_TEMPLATES_NAME + " TEXT, " +
                SMS_TEMPLATES_TEMPLATE + " TEXT, " +
                SMS_TEMPLATES_KEYS + " TEXT" +
                ");";

        return sql;
    }


    // CRUD Operations

    int addContact(ContactsList contactsList){

        // Inserts one contact. Only the ten columns below are written, so DOB, occupation,
        // designation, tags and married stay NULL on new rows.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        // The ID is written only if positive; otherwise SQLite assigns the next AUTOINCREMENT key.
        if(contactsList.getId() > 0)
            values.put(ID, contactsList.getId());

        values.put(CONTACT_ID, contactsList.getcID());
        values.put(CONTACT_GROUP_CODE, contactsList.getGroupID());
        values.put(CONTACT_NAME, contactsList.getName());
        values.put(CONTACT_NUMBER, contactsList.getNumber());
        values.put(CONTACT_EMAIL, contactsList.getEmail());
        values.put(CONTACT_ADDRESS1, contactsList.getAddress1());
        values.put(CONTACT_ADDRESS2, contactsList.getAddress2());
        values.put(CONTACT_CITY, contactsList.getCity());
        values.put(CONTACT_STATE, contactsList.getState());
        values.put(CONTACT_IMAGE, contactsList.getImage());

        // inserting row

        int contactID = (int)db.insert(CONTACT_TABLE, null, values);

        db.close(); // closing database connection

        // Row ID from insert narrowed to int, or -1 when the insert failed.
        return contactID;
    }

    /**
     * Runs the caller's raw query with bound arguments. The result must carry the contact columns
     * read below. Returns null when no row matches, otherwise the list sorted by ContactsList's
     * natural order.
     */
    ArrayList<ContactsList> getContacts(String selectQuery, String[] selectionArgs){

        ArrayList<ContactsList> contactsLists = null;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        try {

            if (cursor.moveToFirst()) {
                contactsLists = new ArrayList<ContactsList>();

                do {

                    ContactsList contactsList = new ContactsList();

                    contactsList.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                    contactsList.setcID(cursor.getString(cursor.getColumnIndex(CONTACT_ID)));
                    // GROUP_CODE is read as text and parsed. A NULL value makes parseInt throw,
                    // which ends the loop in the catch, and the rows read so far are still sorted
                    // and returned.
                    contactsList.setGroupID(Integer.parseInt(cursor.getString(cursor.getColumnIndex(CONTACT_GROUP_CODE))));
                    contactsList.setName(cursor.getString(cursor.getColumnIndex(CONTACT_NAME)));
                    contactsList.setImage(cursor.getString(cursor.getColumnIndex(CONTACT_IMAGE)));
                    contactsList.setNumber(cursor.getString(cursor.getColumnIndex(CONTACT_NUMBER)));
                    contactsList.setEmail(cursor.getString(cursor.getColumnIndex(CONTACT_EMAIL)));
                    contactsList.setAddress1(cursor.getString(cursor.getColumnIndex(CONTACT_ADDRESS1)));
                    contactsList.setAddress2(cursor.getString(cursor.getColumnIndex(CONTACT_ADDRESS2)));
                    contactsList.setCity(cursor.getString(cursor.getColumnIndex(CONTACT_CITY)));
                    contactsList.setState(cursor.getString(cursor.getColumnIndex(CONTACT_STATE)));

                    contactsLists.add(contactsList);

                } while (cursor.moveToNext());
            }
        } catch (Exception e){
            Log.d("DS_DATA", e.toString());
        } finally {
            // The cursor and database are closed even when reading fails.
            cursor.close();
            db.close();
        }

        if(contactsLists != null) {
            Collections.sort(contactsLists);
        }

        return contactsLists;
    }

    /**
     * Overwrites the same ten columns as addContact on the row with this ID, which is written into
     * the where clause as a number. Returns true if at least one row changed.
     */
    boolean updateContacts(ContactsList contactsList) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(CONTACT_ID, contactsList.getcID());
        values.put(CONTACT_GROUP_CODE, contactsList.getGroupID());
        values.put(CONTACT_NAME, contactsList.getName());
        values.put(CONTACT_NUMBER, contactsList.getNumber());
        values.put(CONTACT_EMAIL, contactsList.getEmail());
        values.put(CONTACT_ADDRESS1, contactsList.getAddress1());
        values.put(CONTACT_ADDRESS2, contactsList.getAddress2());
        values.put(CONTACT_CITY, contactsList.getCity());
        values.put(CONTACT_STATE, contactsList.getState());
        values.put(CONTACT_IMAGE, contactsList.getImage());

        // Updating row

        int effected = db.update(CONTACT_TABLE, values, ID + " = " + contactsList.getId(), null);

        db.close(); // closing database connection

        return effected > 0;

    }

    int deleteAllContacts() {

        SQLiteDatabase db = this.getWritableDatabase();

        // The where clause "1" is true for every row, so all contacts are removed and their count
        // is returned.
        int affected = db.delete(CONTACT_TABLE, "1", null);

        db.close();

        return affected;

    }

    int deleteContact(ContactsList contactsList) {

        SQLiteDatabase db = this.getWritableDatabase();

        int affected = 0;

        // Reads every group first. Each group's member text is compared, token by token, with this
        // contact's ID as text. With members "3,12", a contact with ID 1 matches no token and is
        // deleted, while ID 12 matches, so nothing is deleted and 0 is returned.
        ArrayList<GroupList> groupLists = getGroupList();

        // a contact that still belongs to any group is kept
        boolean shouldDelete = true;

        // getGroupList returns null when no groups exist; in that case the contact is deleted.
        if(groupLists != null && groupLists.size() > 0) {
            for (GroupList groupList : groupLists) {
                if(groupList.getContacts() != null && groupList.getContacts().length() > 0) {
                    if (groupList.getContacts().contains(",")) {
                        String[] allContacts = groupList.getContacts().split(",");

                        for (String id : allContacts) {
                            if (id.equals(String.valueOf(contactsList.getId())))
                                shouldDelete = false;
                        }

                    } else {
                        if (groupList.getContacts().equals(String.valueOf(contactsList.getId()))) {
                            shouldDelete = false;
                        }
                    }
                }
            }
        }

        if(shouldDelete) {
            affected = db.delete(CONTACT_TABLE, ID + " = ?", new String[]{String.valueOf(contactsList.getId())});
        }

        db.close();

        return affected;

    }


    /**
     * Returns the new group's row ID, or -1 if the insert failed.
     */
    long addGroup(GroupList groupList) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(GROUP_NAME, groupList.getName());
        values.put(GROUP_CONTACTS, groupList.getContacts());

        return db.insert(GROUP_TABLE, null, values);
    }

    boolean updateGroup(GroupList groupList) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(GROUP_NAME, groupList.getName());
        values.put(GROUP_CONTACTS, groupList.getContacts());

        // Updating row

        int affected = db.update(GROUP_TABLE, values, GROUP_ID + " = ?", new String[]{String.valueOf(groupList.getId())});

        return affected > 0;

    }

    /**
     * Loads every group and sets its total from the member text: "4,7,9" gives 3, a single ID
     * without a comma gives 1, and null or empty text keeps the 0 passed to the constructor.
     * String.split drops trailing empty pieces, so "4,7," counts 2. Returns null when there are no
     * groups.
     */
    ArrayList<GroupList> getGroupList() {

        ArrayList<GroupList> groupLists = new ArrayList<>();

        String selectQuery = "SELECT * FROM " + GROUP_TABLE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {

                GroupList groupList = new GroupList(
                        cursor.getInt(cursor.getColumnIndex(GROUP_ID)),
                        cursor.getString(cursor.getColumnIndex(GROUP_NAME)),
                        cursor.getString(cursor.getColumnIndex(GROUP_CONTACTS)),
                        0
                );

                if(groupList.getContacts() != null && groupList.getContacts().length() > 0) {
                    if (groupList.getContacts().contains(",")) {
                        String[] contacts = groupList.getContacts().split(",");
                        int totalContacts = 0;

                        // Text made only of commas splits into an empty array, so the total stays
                        // 0.
                        if (contacts.length > 0)
                            totalContacts = contacts.length;

                        groupList.setTotalContacts(totalContacts);

                    } else {
                        int totalContacts = 0;

                        if (groupList.getContacts().length() > 0)
                            totalContacts = 1;

                        groupList.setTotalContacts(totalContacts);
                    }
                }

                groupLists.add(groupList);

            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return groupLists.size() > 0 ? groupLists : null;

    }

    /**
     * Loads the contacts listed in the group's member text. Null or empty text runs no query and
     * returns null, as does text that matches no rows. Only ID, contact ID, name, number and image
     * are filled in.
     */
    ArrayList<ContactsList> getGroupContacts(GroupList groupList) {

        ArrayList<ContactsList> contactsListArrayList = new ArrayList<>();

        String selectQuery = null;

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;

        if(groupList.getContacts() != null && groupList.getContacts().length() > 0) {
            if (groupList.getContacts().contains(",")) {
                // With commas the member text goes straight into the IN list: "4,7" becomes WHERE
                // ID IN (4,7). A single ID is bound as an argument instead.
                selectQuery = "SELECT * FROM " + CONTACT_TABLE + " WHERE " + ID + " IN (" + groupList.getContacts() + ")";
                cursor = db.rawQuery(selectQuery, null);
            } else {
                selectQuery = "SELECT * FROM " + CONTACT_TABLE + " WHERE " + ID + " = ?";
                cursor = db.rawQuery(selectQuery, new String[]{groupList.getContacts()});
            }
        }

        if (cursor != null && cursor.moveToFirst()) {
            do {

                ContactsList contactsList = new ContactsList();

                contactsList.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                contactsList.setcID(cursor.getString(cursor.getColumnIndex(CONTACT_ID)));
                contactsList.setName(cursor.getString(cursor.getColumnIndex(CONTACT_NAME)));
                contactsList.setNumber(cursor.getString(cursor.getColumnIndex(CONTACT_NUMBER)));
                contactsList.setImage(cursor.getString(cursor.getColumnIndex(CONTACT_IMAGE)));

                contactsListArrayList.add(contactsList);

            } while (cursor.moveToNext());

        }

        if (cursor != null)
            cursor.close();

        return contactsListArrayList.size() > 0 ? contactsListArrayList : null;

    }

    /**
     * Deletes by _ID and returns true if a row was removed. The contact rows are left as they are.
     */
    boolean deleteGroup(GroupList groupList){

        SQLiteDatabase db = this.getWritableDatabase();

        int affected = db.delete(GROUP_TABLE, GROUP_ID + " = ?", new String[]{String.valueOf(groupList.getId())});

        return affected > 0;

    }


    /**
     * getWritableDatabase creates or upgrades the database file if needed before its path is read.
     */
    public String getDbPath() {
        String dbPath = this.getWritableDatabase().getPath();
        return dbPath;
    }


    /**
     * Inserts a template and returns its row ID. -1 means the insert failed or threw; an exception
     * is also shown as a toast.
     */
    long addTemplate(SMSTemplateList templateList){

        long id = -1;

        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put(SMS_TEMPLATES_NAME, templateList.getName());
            values.put(SMS_TEMPLATES_TEMPLATE, templateList.getTemplate());
            values.put(SMS_TEMPLATES_KEYS, templateList.getKeys());

            // inserting row

            id = db.insert(SMS_TEMPLATES_TABLE, null, values);

        } catch (Exception e){
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        return id;

    }

    /**
     * The query must return the ID, NAME, TEMPLATE and MESSAGE_KEYS columns. The list is created
     * on the first row, so a query with no rows gives null.
     */
    ArrayList<SMSTemplateList> getTemplates(String query, String[] queryParams){

        ArrayList<SMSTemplateList> templateLists = null;

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(query, queryParams);

        if (cursor != null && cursor.moveToFirst()) {
            do {

                SMSTemplateList templateList = new SMSTemplateList();

                templateList.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                templateList.setName(cursor.getString(cursor.getColumnIndex(SMS_TEMPLATES_NAME)));
                templateList.setTemplate(cursor.getString(cursor.getColumnIndex(SMS_TEMPLATES_TEMPLATE)));
                templateList.setKeys(cursor.getString(cursor.getColumnIndex(SMS_TEMPLATES_KEYS)));

                if(templateLists == null)
                    templateLists = new ArrayList<>();

                templateLists.add(templateList);

            } while (cursor.moveToNext());

        }

        if (cursor != null)
            cursor.close();

        return templateLists;

    }

    /**
     * Returns the number of rows updated, which is 0 when no template has this ID.
     */
    int updateTemplate(SMSTemplateList templateList) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(SMS_TEMPLATES_NAME, templateList.getName());
        values.put(SMS_TEMPLATES_TEMPLATE, templateList.getTemplate());
        values.put(SMS_TEMPLATES_KEYS, templateList.getKeys());

        // Updating row

        int effected = db.update(SMS_TEMPLATES_TABLE, values, ID + " = ?", new String[]{String.valueOf(templateList.getId())});

        return effected;

    }

    /**
     * Deletes the templates that match the caller's where clause and arguments; a null clause
     * deletes every template. On an exception the message is shown as a toast and 0 is returned.
     */
    int deleteTemplate(String whereClause, String[] whereArgs) {

        int affected = 0;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            affected = db.delete(SMS_TEMPLATES_TABLE, whereClause, whereArgs);

        } catch (Exception e){
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        return affected;

    }


}
