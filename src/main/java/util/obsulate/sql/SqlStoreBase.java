/*
 * Base class for SQLite-backed stores that holds the table name, the suffixed database file name,
 * and the open database and helper that subclasses share. openDatabase builds a DbHelper from the
 * Android context held by SecureStorageManager and opens the file. createTable then adds the table
 * with an autoincrement id and key and value columns. Column names, the file-name suffix and the
 * constructor's error message are rebuilt at run time from the payload table by decodeString.
 */
package util.obsulate.sql;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrotec.securestorage.sdk.SecureStorageManager;

public abstract class SqlStoreBase {

	private static final byte payload[] = { 53, 117, 1, -89, 20, -8, -7, -17, -34, 3, 32, 16, -46, 38, -22, -20, -9, 30, 1, -28,
			4, -10, -12, -75, 77, -26, -6, 3, -14, -76, 58, 6, -17, -75, 61, -9, -73, 71, -20, 5, -15, -76, 73, -22, 10,
			-24, 5, -15, 8, -22, 6, -6, -76, 26, -12, -4, -24, -1, -9, -40, 23, };

	public String tableName = null;
	/*
	 * Database instance
	 */
	public SQLiteDatabase database;
	DbHelper helper;

	/*
	 * The name of the file on the file system that backs the database
	 */
	String dbFileName;

	/*
	 * A store is initiated with a table name and a db file name prefix. The db file name is then suffixed with a
	 * fixed string
	 */
	SqlStoreBase(String tableName, String dbFileName) {
		// Null or empty names are rejected before either field is set.
		if (tableName == null || tableName.length() == 0 || dbFileName == null || dbFileName.length() == 0) {
			byte start = (byte) (payload[2] - 1);
			throw new IllegalArgumentException(decodeString(start, start, (byte) (start | 0x24)).intern());
		}
		// The stored file name is the given name plus an underscore and a fixed decoded suffix,
		// and DbHelper and databaseExists both use this suffixed name.
		this.dbFileName = dbFileName + "_"
				+ decodeString(payload[44], (byte) -payload[19], (byte) (payload[2] - 1)).intern();
		this.tableName = tableName;
	}

	protected static String keyColumn() {
		byte start = (byte) -payload[16];
		return decodeString(start, (byte) (start | 0x14), (byte) 49).intern();
	}

	protected static String valueColumn() {
		return decodeString(13, payload[17], (byte) 42).intern();
	}

	/**
	 * Has to run before any query, because database stays null until it does.
	 */
	protected final void openDatabase() throws android.database.SQLException {
		helper = new DbHelper(SecureStorageManager.getInstance().getAndroidContext());
		database = helper.getReadableDatabase();
	}

	/**
	 * Ends any open transaction first, ignores errors from that step, and still closes the
	 * database in the finally block.
	 */
	public void close() {
		if (this.database != null) {
			try {
				if (this.database.inTransaction()) {
					this.database.endTransaction();
				}
			} catch (Exception e) {

			} finally {
				if (this.database.isOpen()) {
					this.database.close();
				}
			}
		}
	}

	protected final void createTable(SQLiteDatabase database) {

		database.execSQL("PRAGMA foreign_keys=ON;");
		// The table name is wrapped in single quotes, both the key and value columns are NOT NULL,
		// and keys are inserted as Base64 text.
		database.execSQL("CREATE TABLE IF NOT EXISTS '" + tableName + "' (_id integer primary key autoincrement, "
				+ keyColumn() + " BLOB NOT NULL, " + valueColumn() + " BLOB NOT NULL);");

	}

	/*
	 * Rebuilds a string from the payload table
	 */
	private static String decodeString(int start, int lengthOffset, byte indexOffset) {
		// The length is 37 - lengthOffset, so an offset of 0 gives 37 characters. The first
		// character is start + 73 and each later one adds payload[index] + 7, with index starting
		// at 53 - indexOffset.
		int length = 37 - lengthOffset;
		byte[] table = payload;
		byte[] out = new byte[length];
		int last = length - 1;
		int index = 53 - indexOffset;
		int value = start + 73;
		int i = 0;
		while (true) {
			out[i] = (byte) value;
			if (i == last) {
				return new String(out, 0);
			}
			i++;
			byte step = table[index];
			index++;
			value = value + step + 7;
		}
	}

	final class DbHelper extends android.database.sqlite.SQLiteOpenHelper {

		private SqlStoreBase owner;

		DbHelper(Context context) {
			// Opens the suffixed file at schema version 1.
			super(context, SqlStoreBase.this.dbFileName, null, 1);
			this.owner = SqlStoreBase.this;
		}

		@Override
		public final void onUpgrade(SQLiteDatabase database, int oldDatabaseVersion, int newDatabaseVersion) {
			if (database != null) {
				// onCreate does nothing, so after this drop the table stays absent until a
				// subclass creates it again.
				database.execSQL("DROP TABLE IF EXISTS '" + this.owner.tableName + "'");
				onCreate(database);
			}
		}

		/**
		 * Left empty because tables are created on demand by createTable, not when the file is
		 * made.
		 */
		@Override
		public final void onCreate(SQLiteDatabase database) {

		}

		@Override
		public final void onOpen(SQLiteDatabase database) {

		}

	}
}
