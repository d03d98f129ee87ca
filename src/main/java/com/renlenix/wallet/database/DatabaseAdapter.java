package com.renlenix.wallet.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.pojo.Entry;
import com.renlenix.wallet.pojo.Field;
import com.renlenix.wallet.pojo.Group;
import com.renlenix.wallet.pojo.GroupField;
import com.renlenix.wallet.util.LogUtil;
import com.renlenix.wallet.util.security.CryptoException;
import com.renlenix.wallet.util.security.CryptoFactory;
import com.renlenix.wallet.util.security.ICrypto;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.SecretKey;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Our database adapter, takes care of all interactions with the database and
 * gives us tangible POJO objects.
 * 
 */
public class DatabaseAdapter {
	private static final String TAG = DatabaseAdapter.class.getSimpleName();
	/**
	 * Static, so it is shared by all adapter instances. Every write method sets it to true;
	 * nothing in this class sets it back to false.
	 */
	public static boolean modified = false;

	public static final String KEY_TITLE = "title";
	public static final String KEY_VALUE = "value";
	public static final String KEY_NOTES = "notes";
	public static final String KEY_ICON = "icon";
	public static final String KEY_IS_HIDDEN = "is_hidden";
	public static final String KEY_GROUP_ID = "group_id";
	public static final String KEY_ENTRY_ID = "entry_id";
	public static final String KEY_GROUPFIELD_ID = "groupfield_id";
	public static final String KEY_ENTRY_COUNT = "entry_count";

	public static final String KEY_ROW_ID = "_id";

	private static final String TABLE_GROUPS = "groups";
	private static final String TABLE_ENTRIES = "entries";
	private static final String TABLE_FIELDS = "fields";
	private static final String TABLE_GROUPFIELDS = "groupfields";

	private static final String CREATE_GROUPS = "create table " + TABLE_GROUPS + " (" + KEY_ROW_ID
			+ " integer primary key autoincrement, " + KEY_TITLE + " text not null, " + KEY_ICON + " text not null);";

	/**
	 * notes has no not-null constraint, unlike the title column.
	 */
	private static final String CREATE_ENTRIES = "create table " + TABLE_ENTRIES + " (" + KEY_ROW_ID
			+ " integer primary key autoincrement, " + KEY_TITLE + " text not null, " + KEY_NOTES + " text, "
			+ KEY_GROUP_ID + " integer not null);";

	private static final String CREATE_FIELDS = "create table " + TABLE_FIELDS + " (" + KEY_ROW_ID
			+ " integer primary key autoincrement, " + KEY_TITLE + " text not null, " + KEY_VALUE + " text not null, "
			+ KEY_ENTRY_ID + " integer not null, " + KEY_GROUP_ID + " integer not null, " + KEY_GROUPFIELD_ID
			+ " integer, " + KEY_IS_HIDDEN + " integer not null);";

	/**
	 * is_hidden is not null, while groupfield_id in fields is nullable because fields can exist
	 * without a group field.
	 */
	private static final String CREATE_GROUPFIELDS = "create table " + TABLE_GROUPFIELDS + " (" + KEY_ROW_ID
			+ " integer primary key autoincrement, " + KEY_TITLE + " text not null, " + KEY_GROUP_ID
			+ " integer not null," + KEY_IS_HIDDEN + " integer not null);";

	private static final String DATABASE_NAME = "wallet.db";

	/**
	 * Raising this runs onUpgrade, which drops every table and all stored data.
	 */
	private static final int DATABASE_VERSION = 1;

	private Context context;
	private DatabaseHelper databaseHelper;
	private boolean inTransaction = false;

	private SQLiteDatabase db = null;

	/**
	 * String.compareTo orders by UTF-16 code unit and is case-sensitive. For example, "Zeta" sorts
	 * before "alpha" because 'Z' is 90 and 'a' is 97.
	 */
	class AlphabeticalGroupComparator implements Comparator<Group> {

		@Override
		public int compare(Group g1, Group g2) {
			return g1.getTitle().compareTo(g2.getTitle());
		}
	}

	public DatabaseAdapter(final Context context) {
		this.context = context;
		this.databaseHelper = new DatabaseHelper(this.context);
	}

	private void createWritableDb() {
		if (inTransaction) {
			return; // no opening new db when already in transaction
		}

		db = databaseHelper.getWritableDatabase();
	}

	private void closeDb() {
		if (inTransaction) {
			return; // the transaction owner closes the db
		}

		db.close();
	}

	/**
	 * Saves a group and all connecting groupfields. Force insert is set to
	 * false by default.
	 * 
	 * @param group
	 * @return id
	 * @throws CryptoException
	 */
	public long saveGroup(final Group group) throws CryptoException {
		return saveGroup(group, false);
	}

	/**
	 * Saves a group and all connecting groupfields. Two different forceInsert
	 * modi's are possible, the first one: Inserts the group with the given id
	 * if the id > 0. Or the second option, inserts a new group with a
	 * database-chosen id.
	 * 
	 * @param group
	 * @param forceInsert
	 * @return groupId
	 * @throws CryptoException
	 */
	public long saveGroup(final Group group, final boolean forceInsert) throws CryptoException {
		final ContentValues values = new ContentValues();
		values.put(KEY_TITLE, encrypt(group.getTitle()));
		values.put(KEY_ICON, group.getIcon());

		this.createWritableDb();

		long groupId = group.getId();
		// With forceInsert and a positive id, the row is inserted under that exact _id. Without a
		// positive id, forceInsert has no effect and the database picks the id.
		if (groupId > 0 && forceInsert) {
			values.put(KEY_ROW_ID, groupId);
			db.insert(TABLE_GROUPS, null, values);
		} else if (groupId > 0) {
			db.update(TABLE_GROUPS, values, KEY_ROW_ID + "=?", new String[] { groupId + "" });
		} else {
			groupId = db.insert(TABLE_GROUPS, null, values);
		}

		// The group id is set before each save so that group fields of a newly inserted group link
		// to the id just returned. Each nested save opens the database again itself, so its
		// closeDb does not leave later iterations without a connection.
		for (final GroupField groupField : group.getGroupFields()) {
			groupField.setGroupId(groupId);
			this.saveGroupField(groupField);
		}

		this.closeDb();

		modified = true;

		return groupId;
	}

	/**
	 * Return all groups from the database where the group title is encrypted.
	 * 
	 * @return List<Group> groups
	 * @throws CryptoException
	 */
	public List<Group> getAllGroups(final boolean alphabetical) throws CryptoException {
		final List<Group> groups = new ArrayList<Group>();

		this.createWritableDb();

		// The correlated subquery counts entries per group, so a group with no entries gets
		// entry_count 0 rather than being dropped.
		final String queryString = "Select g.*, (select count(e."
				+ (KEY_ROW_ID + ") from " + TABLE_ENTRIES + " as e where g." + KEY_ROW_ID + "=e." + KEY_GROUP_ID)
				+ ") " + KEY_ENTRY_COUNT + " from groups as g order by " + KEY_ENTRY_COUNT + " desc, " + KEY_TITLE
				+ " asc;";
		final Cursor cursor = db.rawQuery(queryString, null);

		// On an empty cursor moveToFirst returns false and getCount is 0, so the loop does not run
		// and an empty list is returned.
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			groups.add(extractGroupFromCursor(cursor));
			cursor.moveToNext();
		}

		cursor.close();

		this.closeDb();

		if (alphabetical) {
			Collections.sort(groups, new AlphabeticalGroupComparator());
		} else {
			Collections.sort(groups);
		}

		return groups;
	}

	/**
	 * Takes a Cursor and returns a Group object. Decrypts the group title.
	 * 
	 * @param cursor
	 * @return Group
	 * @throws CryptoException
	 */
	private Group extractGroupFromCursor(final Cursor cursor) throws CryptoException {
		Group group = new Group();

		group.setId(cursor.getLong(cursor.getColumnIndex(KEY_ROW_ID)));
		final String encryptedTitle = cursor.getString(cursor.getColumnIndex(KEY_TITLE));
		final String decryptedTitle = decrypt(encryptedTitle);
		group.setTitle(decryptedTitle);
		group.setIcon(cursor.getString(cursor.getColumnIndex(KEY_ICON)));
		final int entryCountIndex = cursor.getColumnIndex(KEY_ENTRY_COUNT);
		// A plain table query, as in findGroupById, has no entry_count column, so getColumnIndex
		// returns -1 and the count is left unset.
		if (entryCountIndex != -1) { // get entry count if available
			group.setEntryCount(cursor.getInt(entryCountIndex));
		}

		return group;
	}

	/**
	 * Return all entries from the database where the entry title and notes are
	 * encrypted. With the groupId you can choose the groupId where you want to
	 * choose from. Title and notes are returned decrypted.
	 * 
	 * @param groupId
	 * @return List<Entry> entries
	 * @throws CryptoException
	 */
	public List<Entry> getAllEntries(final long groupId) throws CryptoException {
		final List<Entry> entries = new ArrayList<Entry>();

		this.createWritableDb();

		final Cursor cursor = db.query(TABLE_ENTRIES, null, KEY_GROUP_ID + "=?", new String[] { groupId + "" }, null,
				null, null);
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			entries.add(extractEntryFromCursor(cursor));
			cursor.moveToNext();
		}

		cursor.close();

		this.closeDb();

		// Sorted here, while getAllEntries() without a group returns rows in the order SQLite
		// delivers them.
		Collections.sort(entries);

		return entries;
	}

	/**
	 * Return all entries from the database where the entry title and notes are
	 * encrypted, regardless of group. Title and notes are returned decrypted.
	 * 
	 * @return List<Entry> entries
	 * @throws CryptoException
	 */
	public List<Entry> getAllEntries() throws CryptoException {
		final List<Entry> entries = new ArrayList<Entry>();

		this.createWritableDb();

		final Cursor cursor = db.query(TABLE_ENTRIES, null, null, null, null, null, null);
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			entries.add(extractEntryFromCursor(cursor));
			cursor.moveToNext();
		}

		cursor.close();

		this.closeDb();

		return entries;
	}

	/**
	 * Return all fields from the database where "value" and "title" are
	 * encrypted.
	 * 
	 * @return List<Field> entries
	 * @throws CryptoException
	 */
	public List<Field> getAllFields() throws CryptoException {
		final List<Field> fields = new ArrayList<Field>();

		this.createWritableDb();

		final Cursor cursor = db.query(TABLE_FIELDS, null, null, null, null, null, null);
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			fields.add(extractFieldFromCursor(cursor));
			cursor.moveToNext();
		}

		cursor.close();

		this.closeDb();

		return fields;
	}

	/**
	 * Return all groupFields from the database where the title is encrypted.
	 * The title is returned decrypted.
	 * 
	 * @return List<GroupField> groupFields
	 * @throws CryptoException
	 */
	public List<GroupField> getAllGroupFields() throws CryptoException {
		final List<GroupField> groupFields = new ArrayList<GroupField>();

		this.createWritableDb();

		final Cursor cursor = db.query(TABLE_GROUPFIELDS, null, null, null, null, null, null);
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			groupFields.add(extractGroupFieldFromCursor(cursor));
			cursor.moveToNext();
		}

		cursor.close();

		this.closeDb();

		return groupFields;
	}

	/**
	 * Takes a cursor and returns a Entry object. Decrypts entry title and
	 * notes.
	 * 
	 * @param cursor
	 * @return Entry
	 * @throws CryptoException
	 */
	private Entry extractEntryFromCursor(final Cursor cursor) throws CryptoException {
		final Entry entry = new Entry();

		entry.setId(cursor.getLong(cursor.getColumnIndex(KEY_ROW_ID)));
		final String encryptedTitle = cursor.getString(cursor.getColumnIndex(KEY_TITLE));
		final String decryptedTitle = decrypt(encryptedTitle);
		entry.setTitle(decryptedTitle);
		final String encryptedNotes = cursor.getString(cursor.getColumnIndex(KEY_NOTES));
		final String decryptedNotes = decrypt(encryptedNotes);
		entry.setNotes(decryptedNotes);
		entry.setGroupId(cursor.getLong(cursor.getColumnIndex(KEY_GROUP_ID)));

		return entry;
	}

	/**
	 * Return all GroupFields from the database where the group field title is
	 * encrypted. With the groupId parameter you can choose the groupId where
	 * you want to choose from. The title is returned decrypted.
	 * 
	 * @param groupId
	 * @return List<GroupField> groupFields
	 * @throws CryptoException
	 */
	public List<GroupField> getGroupFields(final long groupId) throws CryptoException {
		final List<GroupField> groupFields = new ArrayList<GroupField>();

		this.createWritableDb();

		final Cursor cursor = db.query(TABLE_GROUPFIELDS, null, KEY_GROUP_ID + "=?",
				new String[] { groupId + "" }, null, null, null);
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			groupFields.add(extractGroupFieldFromCursor(cursor));
			cursor.moveToNext();
		}

		cursor.close();

		this.closeDb();

		return groupFields;
	}

	/**
	 * Takes a cursor and returns a GroupField object. Decrypts the group field
	 * title.
	 * 
	 * @param cursor
	 * @return GroupField
	 * @throws CryptoException
	 */
	private GroupField extractGroupFieldFromCursor(Cursor cursor) throws CryptoException {
		GroupField groupField = new GroupField();

		groupField.setId(cursor.getLong(cursor.getColumnIndex(KEY_ROW_ID)));
		final String encryptedTitle = cursor.getString(cursor.getColumnIndex(KEY_TITLE));
		final String decryptedTitle = decrypt(encryptedTitle);
		groupField.setTitle(decryptedTitle);
		groupField.setHidden(cursor.getInt(cursor.getColumnIndex(KEY_IS_HIDDEN)) > 0);
		groupField.setGroupId(cursor.getLong(cursor.getColumnIndex(KEY_GROUP_ID)));

		return groupField;
	}

	/**
	 * Takes a cursor and returns a Field object. Decrypts field title and
	 * value.
	 * 
	 * @param cursor
	 * @return Field
	 * @throws CryptoException
	 */
	private Field extractFieldFromCursor(Cursor cursor) throws CryptoException {
		final Field field = new Field();

		field.setId(cursor.getLong(cursor.getColumnIndex(KEY_ROW_ID)));
		final String encryptedTitle = cursor.getString(cursor.getColumnIndex(KEY_TITLE));
		final String decryptedTitle = decrypt(encryptedTitle);
		field.setTitle(decryptedTitle);
		final String encryptedValue = cursor.getString(cursor.getColumnIndex(KEY_VALUE));
		final String decryptedValue = decrypt(encryptedValue);
		field.setValue(decryptedValue);
		field.setHidden(cursor.getInt(cursor.getColumnIndex(KEY_IS_HIDDEN)) > 0);
		field.setGroupId(cursor.getLong(cursor.getColumnIndex(KEY_GROUP_ID)));
		field.setEntryId(cursor.getLong(cursor.getColumnIndex(KEY_ENTRY_ID)));
		field.setGroupFieldId(cursor.getLong(cursor.getColumnIndex(KEY_GROUPFIELD_ID)));

		return field;
	}

	private String decrypt(final String encrypted) throws CryptoException {
		// All reads and writes go through this key from the session, so with no key every query or
		// save fails with CryptoException.
		SecretKey secretKey = WalletApplication.session.getSecretKey();
		if (secretKey == null) {
			throw new CryptoException("Unable to decrypt => missing secretkey");
		}

		// Reads the same preference as encrypt on every call. Flipping "new_encryption_algorithm"
		// changes how rows already stored are read, so it has to match the algorithm the data was
		// written with.
		boolean newAlgorithm = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"new_encryption_algorithm", false);

		ICrypto crypto = CryptoFactory.getInstance(newAlgorithm);
		return crypto.decrypt(secretKey, encrypted);
	}

	/**
	 * Saves a group field. This make a relation to a group. The
	 * <code>groupField</code> is encrypted. Fields are updated. force insert
	 * (second parameter) is set to false by default.
	 * 
	 * @param groupField
	 * @return id
	 * @throws CryptoException
	 */
	public long saveGroupField(final GroupField groupField) throws CryptoException {
		return saveGroupField(groupField, false);
	}

	/**
	 * Saves a group field. This make a relation to a group. The
	 * <code>groupField</code> is encrypted. Fields are updated. Two different
	 * forceInsert modi's are possible, the first one: Inserts the group field
	 * with the given id if the id > 0. Or the second option
	 * Inserts a new group field with a database-chosen id.
	 * 
	 * @param groupField
	 * @param forceInsert
	 * @return id
	 * @throws CryptoException
	 */
	public long saveGroupField(final GroupField groupField, final boolean forceInsert) throws CryptoException {
		final ContentValues values = new ContentValues();
		values.put(KEY_TITLE, encrypt(groupField.getTitle()));
		// The boolean is stored by SQLite as 1 or 0. The extract methods read it back with
		// getInt() > 0.
		values.put(KEY_IS_HIDDEN, groupField.isHidden());
		values.put(KEY_GROUP_ID, groupField.getGroupId());

		this.createWritableDb();

		long id = groupField.getId();

		if (id > 0 && forceInsert) {
			values.put(KEY_ROW_ID, id);
			db.insert(TABLE_GROUPFIELDS, null, values);
		} else if (id > 0) {
			db.update(TABLE_GROUPFIELDS, values, KEY_ROW_ID + "=?", new String[] { id + "" });
		} else {
			id = db.insert(TABLE_GROUPFIELDS, null, values);
		}

		// Update fields
		final ContentValues fieldValues = new ContentValues();
		fieldValues.put(KEY_IS_HIDDEN, groupField.isHidden());
		fieldValues.put(KEY_TITLE, encrypt(groupField.getTitle()));
		db.update(TABLE_FIELDS, fieldValues, KEY_GROUPFIELD_ID + "=?", new String[] { id + "" });

		this.closeDb();

		modified = true;

		return id;
	}

	/**
	 * Saves a field
	 * 
	 * @param field
	 * @return id
	 * @throws CryptoException
	 */
	public long saveField(final Field field) throws CryptoException {
		final ContentValues values = new ContentValues();
		values.put(KEY_TITLE, encrypt(field.getTitle()));
		values.put(KEY_IS_HIDDEN, field.isHidden());
		values.put(KEY_VALUE, encrypt(field.getValue()));
		values.put(KEY_GROUP_ID, field.getGroupId());
		values.put(KEY_GROUPFIELD_ID, field.getGroupFieldId());
		values.put(KEY_ENTRY_ID, field.getEntryId());

		this.createWritableDb();

		long id = field.getId();
		// A field with a positive id is always updated. Unlike groups and group fields, there is
		// no forced insert under a given id.
		if (id > 0) {
			db.update(TABLE_FIELDS, values, KEY_ROW_ID + "=?", new String[] { id + "" });
		} else {
			id = db.insert(TABLE_FIELDS, null, values);
		}

		this.closeDb();

		modified = true;

		return id;
	}

	private String encrypt(final String decrypted) throws CryptoException {
		SecretKey secretKey = WalletApplication.session.getSecretKey();
		if (secretKey == null) {
			throw new CryptoException("Unable to encrypt => missing secretkey");
		}

		boolean newAlgorithm = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"new_encryption_algorithm", false);
		ICrypto crypto = CryptoFactory.getInstance(newAlgorithm);
		return crypto.encrypt(secretKey, decrypted);
	}

	/**
	 * Find a group by id
	 * 
	 * @param groupId
	 * @return Group
	 * @throws CryptoException
	 */
	public Group findGroupById(final long groupId) throws CryptoException {
		// Stays null when no group has this id, so callers must handle null.
		Group g = null;
		this.createWritableDb();

		final Cursor cursor = db.query(TABLE_GROUPS, null, KEY_ROW_ID + "=?", new String[] { groupId + "" }, null,
				null, null, "1");
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			g = extractGroupFromCursor(cursor);
		}

		cursor.close();

		this.closeDb();

		return g;
	}

	/**
	 * Deletes group, all group fields and all entries related to a group. The
	 * fields are deleted also.
	 * 
	 * @param groupId
	 */
	public void deleteGroup(long groupId) {
		this.createWritableDb();

		// The schema has no foreign keys, so related rows are removed by hand. The four deletes
		// are separate statements and only run as one unit inside beginTransaction.
		db.delete(TABLE_GROUPS, KEY_ROW_ID + "=?", new String[] { groupId + "" });
		db.delete(TABLE_GROUPFIELDS, KEY_GROUP_ID + "=?", new String[] { groupId + "" });
		db.delete(TABLE_ENTRIES, KEY_GROUP_ID + "=?", new String[] { groupId + "" });
		// Fields are matched by their own group_id column, not through the entries deleted above.
		db.delete(TABLE_FIELDS, KEY_GROUP_ID + "=?", new String[] { groupId + "" });

		this.closeDb();

		modified = true;
	}

	/**
	 * Deletes all fields, entries, group fields and groups
	 */
	public void clearData() {
		this.createWritableDb();

		// Children are deleted before parents. Like deleteGroup, this runs as one unit only inside
		// a transaction.
		db.delete(TABLE_FIELDS, null, null);
		db.delete(TABLE_ENTRIES, null, null);
		db.delete(TABLE_GROUPFIELDS, null, null);
		db.delete(TABLE_GROUPS, null, null);

		this.closeDb();

		modified = true;
	}

	/**
	 * Return a list of fields by given entryId
	 * 
	 * @param entryId
	 * @return List<Field> fields
	 * @throws CryptoException
	 */
	public List<Field> getEntryFields(final long entryId, final boolean alphabetical) throws CryptoException {
		final List<Field> fields = new ArrayList<Field>();

		this.createWritableDb();

		final Cursor cursor = db.query(TABLE_FIELDS, null, KEY_ENTRY_ID + "=?", new String[] { entryId + "" }, null,
				null, null);
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			fields.add(extractFieldFromCursor(cursor));
			cursor.moveToNext();
		}

		cursor.close();

		this.closeDb();

		// When alphabetical is false, fields come back in the order SQLite delivers them.
		if (alphabetical) {
			Collections.sort(fields);
		}

		return fields;
	}

	/**
	 * Saves an entry and links all its custom fields.
	 * 
	 * @param entry
	 * @return entryId
	 * @throws CryptoException
	 */
	public long saveEntry(final Entry entry) throws CryptoException {
		final ContentValues values = new ContentValues();
		values.put(KEY_TITLE, encrypt(entry.getTitle()));
		values.put(KEY_NOTES, encrypt(entry.getNotes()));
		values.put(KEY_GROUP_ID, entry.getGroupId());

		this.createWritableDb();

		long entryId = entry.getId();
		if (entryId > 0) {
			db.update(TABLE_ENTRIES, values, KEY_ROW_ID + "=?", new String[] { entryId + "" });
		} else {
			entryId = db.insert(TABLE_ENTRIES, null, values);
		}

		// Only the entry id is set here. Each field keeps its own group id, and deleteGroup
		// removes fields by that column, so it has to match the entry's group.
		for (final Field field : entry.getFields()) {
			field.setEntryId(entryId);
			saveField(field);
		}

		this.closeDb();

		modified = true;

		return entryId;
	}

	/**
	 * Deletes entry and all connected custom fields.
	 * 
	 * @param entryId
	 */
	public void deleteEntry(final long entryId) {
		this.createWritableDb();

		db.delete(TABLE_ENTRIES, KEY_ROW_ID + "=?", new String[] { entryId + "" });
		// Removes the fields that belong to the entry, so none are left pointing at the deleted
		// entry id.
		db.delete(TABLE_FIELDS, KEY_ENTRY_ID + "=?", new String[] { entryId + "" });

		this.closeDb();

		modified = true;
	}

	/**
	 * Find a entry by id
	 * 
	 * @param entryId
	 * @return Entry
	 * @throws CryptoException
	 */
	public Entry findEntryById(final long entryId) throws CryptoException {
		// Stays null when no entry has this id.
		Entry e = null;
		this.createWritableDb();

		final Cursor cursor = db.query(TABLE_ENTRIES, null, KEY_ROW_ID + "=?", new String[] { entryId + "" }, null,
				null, null, "1");
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			e = extractEntryFromCursor(cursor);
		}

		cursor.close();

		this.closeDb();

		return e;
	}

	/**
	 * Deletes group field and all linked connected custom fields.
	 * 
	 * @param id
	 */
	public void deleteGroupField(final long id) {
		this.createWritableDb();

		db.delete(TABLE_GROUPFIELDS, KEY_ROW_ID + "=?", new String[] { id + "" });
		// Fields created from this group field go with it, matched by groupfield_id.
		db.delete(TABLE_FIELDS, KEY_GROUPFIELD_ID + "=?", new String[] { id + "" });

		this.closeDb();

		modified = true;
	}

	/**
	 * Delete field by id
	 * 
	 * @param id
	 */
	public void deleteField(final long id) {
		this.createWritableDb();

		db.delete(TABLE_FIELDS, KEY_ROW_ID + "=?", new String[] { id + "" });

		this.closeDb();

		modified = true;
	}

	/**
	 * Returns the database file as a byte array, read from disk.
	 * 
	 * @return the database file contents
	 * @throws IOException
	 */
	public byte[] getDatabase(final Context context) throws IOException {
		// Reads the whole database file into memory, directly from its path and not through the
		// helper.
		File file = this.context.getDatabasePath(DATABASE_NAME);
		return FileUtils.readFileToByteArray(file);
	}

	/**
	 * Takes that byte array and saves it to the database for Wallets use
	 * 
	 * @param db
	 * @throws IOException
	 */
	public void saveDatabase(final byte[] db) throws IOException {
		// Overwrites the database file in place with the given bytes.
		File file = this.context.getDatabasePath(DATABASE_NAME);
		FileUtils.writeByteArrayToFile(file, db);
	}

	public void beginTransaction() {
		inTransaction = true;
		// Sets inTransaction before opening so that every save, read and delete called until
		// endTransaction reuses this connection and skips its own close. Each call must be paired
		// with endTransaction, or later calls never close the database.
		this.db = databaseHelper.getWritableDatabase();
		db.beginTransaction();
	}

	/**
	 * Without success the transaction is rolled back. Either way this closes the connection and
	 * hands control back to the per-call open and close in createWritableDb and closeDb.
	 */
	public void endTransaction(final boolean success) {
		if (success) {
			db.setTransactionSuccessful();
		}

		db.endTransaction();
		db.close();
		
		inTransaction = false;
	}

	/**
	 * Builds a decrypted XML document of the whole wallet: a wallet root with one group element
	 * per group, holding its groupfield elements and its entry elements, each entry holding its
	 * field elements.
	 * 
	 * @return Document
	 * @throws CryptoException
	 */
	public Document getXmlDatabase() throws CryptoException {
		final Document document = DocumentHelper.createDocument();
		final Element root = document.addElement("wallet");
		for (final Group group : getAllGroups(false)) {
			final Element groupElement = root.addElement("group").addAttribute(KEY_TITLE, group.getTitle())
					.addAttribute(KEY_ICON, group.getIcon());
			for (final GroupField groupField : getGroupFields(group.getId())) {
				groupElement.addElement("groupfield").addAttribute(KEY_TITLE, groupField.getTitle())
						.addAttribute("hidden", String.valueOf(groupField.isHidden()));
			}
			for (final Entry entry : getAllEntries(group.getId())) {
				// A null value leaves the attribute out.
				final Element entryElement = groupElement.addElement("entry").addAttribute(KEY_TITLE, entry.getTitle())
						.addAttribute(KEY_NOTES, entry.getNotes());
				for (final Field field : getEntryFields(entry.getId(), false)) {
					entryElement.addElement("field").addAttribute(KEY_TITLE, field.getTitle())
							.addAttribute(KEY_VALUE, field.getValue()).addAttribute("hidden", String.valueOf(field.isHidden()));
				}
			}
		}
		return document;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			db.execSQL(CREATE_GROUPS);
			db.execSQL(CREATE_ENTRIES);
			db.execSQL(CREATE_FIELDS);
			db.execSQL(CREATE_GROUPFIELDS);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			LogUtil.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			// All four tables are dropped and recreated empty. Nothing is migrated from the old
			// version.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTRIES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FIELDS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPFIELDS);
			onCreate(db);
		}
	}

}
