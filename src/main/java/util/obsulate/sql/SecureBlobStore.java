/*
 * Stores byte-array values in one SQLite table keyed by byte arrays, writing each key as Base64
 * text so lookups can bind it as a string parameter. put creates the table on first use, and get,
 * listAll, remove and tableExists each treat a missing table as having no entries. Callers open
 * the database first with open or openWritable, which fill the database and helper fields
 * inherited from SqlStoreBase. remove overwrites a value with 0xFF bytes through put before
 * deleting its row. The message and query strings are rebuilt at run time from the data byte table
 * by decodeString.
 */
package util.obsulate.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.welrotec.securestorage.sdk.SecureStorageException;
import com.welrotec.securestorage.sdk.SecureStorageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.spongycastle.util.encoders.Base64;

public final class SecureBlobStore extends SqlStoreBase {

	/**
	 * Byte table read by decodeString, where each string is built from running differences, so
	 * changing one entry changes every string whose span covers it.
	 */
	private static final byte data[] = { 62, -21, 86, -24, 36, 11, -12, -3, 13, -82, 79, -1, -9, -69, 79, -9, -70, 89, -10, 6,
			-3, -82, 80, -15, 17, -17, 12, -8, 15, -15, 13, 1, -83, 73, 10, -83, 69, 8, 3, 4, 5, -89, 79, 3, -82, 78, 7, -9,
			0, -14, 7, -7, -2, 17, -84, 36, 5, 10, 1, -11, 5, -11, 17, -52, 84, -18, 10, -13, 15, -13, 12, -8, -69, 70, 12,
			-3, -2, -77, 83, -2, -5, -3, 11, -15, -6, 14, -12, 18, 1, -15, 13, -82, 87, -15, -3, 13, -13, -69, 84, -18, 10,
			-13, 15, -13, 12, -8, -69, 29, -29, 31, };

	public SecureBlobStore(String tablePrefix, String dbFileName) {
		super(tablePrefix, dbFileName);
	}

	public final void open() {
		super.openDatabase();
	}

	public final void put(byte[] key, byte[] value) throws SecureStorageException {
		if ((key == null) || key.length == 0 || (value == null) || value.length == 0) {
			// Empty arrays are rejected as well as null ones, and the exception text is rebuilt
			// from the byte table.
			throw new SecureStorageException(decodeString(data[11], data[48], data[31]).intern());
		}

		// The table is created on the first write, so a fresh store needs nothing beyond an open
		// database.
		if (!tableExists()) {
			createTable(database);
		}

		// Holding the instance lock across the existence check and the write means two put calls
		// on this instance cannot both see the key as absent and both insert it.
		synchronized (this) {
			if (contains2(key) == false) {
				ContentValues values = new ContentValues();
				// encode the key as Base64 String
				String keyb64 = new String(Base64.encode(key));
				values.put(keyColumn(), keyb64);
				values.put(valueColumn(), value);
				database.insert(tableName, null, values);
			} else {
				ContentValues values = new ContentValues();
				values.put(valueColumn(), value);
				String whereClause = keyColumn() + "=?";
				// encode the key as Base64 String
				String keyb64 = new String(Base64.encode(key));

				// Only the value column changes, and the bound Base64 text has to equal what the
				// insert branch stored.
				database.update(tableName, values, whereClause, new String[] { keyb64 });
			}
		}
	}

	/**
	 * Looks up at most one row whose key column equals the Base64 text of key and checks that the
	 * returned text matches. A null cursor, no row or any exception while reading gives false.
	 */
	private boolean contains2(byte[] key) throws SecureStorageException {

		String whereClause = keyColumn() + "=?";
		String keyb64 = new String(Base64.encode(key));

		Cursor c = database.query(tableName, new String[] { keyColumn() }, whereClause, new String[] { keyb64 }, null, null,
				null, "1");

		if (c != null) {
			try {
				if (c.getCount() > 0) {
					try {
						c.moveToPosition(0);
						String keyString = c.getString(c.getColumnIndex(keyColumn()));
						if (keyString.equals(keyb64) == true) {
							return true;
						}
					} catch (Exception e) {
						if (!c.isClosed()) {
							c.close();
						}
						return false;
					}
				}
			} catch (SQLiteException sqlEx) {
				if (!c.isClosed()) {
					c.close();
				}
				return false;
			} finally {
				// This finally block closes the cursor on every path, including the early return
				// of true above.
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		}
		return false;
	}

	public final synchronized boolean isDatabaseOpen() {
		return database != null && database.isOpen();
	}

	public static StringBuilder secureDeleteStatement() {
		return new StringBuilder().append('P').append('R').append('A').append('G').append('M').append('A').append(' ').append('s')
				.append('e').append('c').append('u').append('r').append('e').append('_').append('d').append('e').append('l')
				.append('e').append('t').append('e').append('=').append('[').append('t').append('r').append('u').append('e')
				.append(']').append(';');
	}

	/**
	 * Returns the decoded bytes of every stored key in cursor order, or null when the table does
	 * not exist. An SQLiteException while reading returns the keys collected before it.
	 */
	public final synchronized ArrayList<byte[]> listAll() {
		if (!tableExists()) {
			return null;
		}

		ArrayList<byte[]> keysetReturned = new ArrayList<byte[]>();

		Cursor c = database.query(tableName, new String[] { keyColumn() }, null, null, null, null, null);
		if (c != null) {
			try {
				if (c.getCount() > 0) {
					for (int i = 0; i < c.getCount(); i++) {
						c.moveToPosition(i);
						String keyB64 = c.getString(c.getColumnIndex(keyColumn()));
						// Keys were written as Base64 text, so each one is decoded back to its
						// original bytes.
						keysetReturned.add(Base64.decode(keyB64.getBytes()));
					}
				}
			} catch (SQLiteException sqlEx) {
				if (!c.isClosed()) {
					c.close();
				}
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		}
		return keysetReturned;
	}



	/**
	 * Returns the stored value, or null when key is null or empty, the table is missing, no row
	 * matches or SQLite fails while reading.
	 */
	public final byte[] get(byte[] key) {

		if (key == null || key.length == 0) {
			return null;
		}

		if (!tableExists()) {
			return null;
		}

		String whereClause = keyColumn() + "=?";
		// encode the key as Base64 String
		String keyb64 = new String(Base64.encode(key));
		

		String limit = "1";
		Cursor c = database.query(true, tableName, new String[] { valueColumn() }, whereClause, new String[] { keyb64 },
				null, null, null, limit);

		if (c != null) {
			try {
				if (c.getCount() > 0) {
					c.moveToFirst();
					// Column 0 is the value column, the only column requested.
					byte[] value = c.getBlob(0);
					return value;
				}
			} catch (SQLiteException sqlEx) {
				if (!c.isClosed()) {
					c.close();
				}
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		}
		return null;

	}

	/**
	 * Runs a query rebuilt from the byte table with tableName as its only argument. It returns
	 * true only if some row's first column equals tableName exactly, and any exception gives
	 * false.
	 */
	public final boolean tableExists() {
		Cursor mCursor = null;
		try {
			/* Check if table exists in the database */
			mCursor = database.rawQuery(decodeString((short) 44, data[31], data[48]).intern(), new String[] { tableName });
			if (mCursor != null) {
				for (int i = 0; i < mCursor.getCount(); i++) {
					mCursor.moveToPosition(i);
					String tableName = mCursor.getString(0);
					if (tableName != null) {
						if (tableName.equals(this.tableName)) {
							return true;
						}
					}
				}

			}
			return false;
		} catch (Exception e) {

		} finally {
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
		}
		return false;
	}

	
	/**
	 * A null key or a missing table returns without doing anything, and an SQLiteException during
	 * the overwrite or the delete is caught and ignored.
	 */
	public final void remove(byte[] key) throws SecureStorageException {
		if (key == null) {
			return;
		}
		
		if (!tableExists()) {
			return;
		}

		try {
			synchronized (this) {
				/*
				 * Overwrite existing content of the secret before deleting it
				 */
				byte[] currentContent = get(key);
				if ((currentContent != null) && (currentContent.length > 0)) {
					// For example, a 4-byte secret is first replaced by four bytes of -1 (0xFF),
					// keeping its length, and only then is the row deleted.
					byte[] newContent = new byte[currentContent.length];
					for (int i = 0; i < newContent.length; i++) {
						newContent[i] = -1;
					}
					// put takes the same lock again, which Java monitors allow, and goes to its
					// update branch because the key exists.
					put(key, newContent);
					
					/*
					 * Delete the previously stored secret
					 */
					String whereClause = keyColumn() + "=?";
					// encode the key as Base64 String
					String keyb64 = new String(Base64.encode(key));

					database.delete(tableName, whereClause, new String[] { keyb64 });
				}

			}
		} catch (SQLiteException sqlEx) {

		}
	}

	/**
	 * Checks the context's database list for the suffixed dbFileName, then opens the file just
	 * long enough to test for the table and closes it again.
	 */
	public final boolean databaseExists(Context context) {

		List<String> databases = Arrays.asList(context.databaseList());
		if (databases.contains(dbFileName)) {
			openDatabase();
			boolean tableExists = tableExists();
			super.close();
			return tableExists;
		}

		return false;
	}
	 
	/**
	 * Works like openDatabase but asks the helper for a writable database, replacing the current
	 * helper and database fields.
	 */
	public final void openWritable() {
		helper = new SqlStoreBase.DbHelper(SecureStorageManager.getInstance().getAndroidContext());
		database = helper.getWritableDatabase();

	}

	/*
	 * Rebuilds a string from the data table
	 */
	private static String decodeString(short start, int lengthFactor, short valueFactor) {
		// index starts at start + 4 and is incremented before each write, so the differences are
		// read from data[start + 5] onward. The length is lengthFactor * 16 + 46, giving 62
		// characters when lengthFactor is 1, and the first character is 115 - valueFactor * 46.
		int index = start + 4;
		byte[] table = data;
		int length = lengthFactor * 16 + 46;
		byte[] out = new byte[length];
		int last = length - 1;
		int value = 115 - valueFactor * 46;
		int i = 0;

		while (true) {
			index++;
			out[i] = (byte) value;
			if (i == last) {
				// The String(byte[], int) constructor turns each byte into one char with a high
				// byte of 0.
				return new String(out, 0);
			}

			i++;
			value += table[index];
		}
	}

}
