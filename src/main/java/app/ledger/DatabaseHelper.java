package app.ledger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * The ledger's database: accounts, their transactions (entry) and the categories of those.
 * onCreate and onUpgrade are also called by hand on every start and after a restore, so both
 * only add what is missing.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	public static final String DATABASE_NAME = "FeedReader.db";
	public static final int DATABASE_VERSION = 6;

	public DatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Backup and restore copy the database file itself, so everything must be in that file
		setWriteAheadLoggingEnabled(false);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "account TEXT, institution INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS entry (id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "account TEXT, accountId INTEGER, date INTEGER, description TEXT, notes TEXT, image TEXT, "
				+ "amount REAL, tip REAL DEFAULT 0, status INTEGER DEFAULT 0, category INTEGER, "
				+ "isCalc INTEGER DEFAULT 0, isCancelled INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS categories (id INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT)");
		// Every entry needs a category that exists, so there is always at least one
		if (DatabaseUtils.queryNumEntries(db, "categories") == 0)
			addCategory(db, "General");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		onCreate(db);
	}

	public static long addCategory(SQLiteDatabase db, String name)
	{
		ContentValues values = new ContentValues();
		values.put("category", name);
		return db.insert("categories", null, values);
	}

	/** Fills names and ids in step with the categories, sorted by name as the screens list them. */
	public void loadCategories(List<String> names, List<Integer> ids)
	{
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query("categories", new String[] {"id", "category"}, null, null,
				null, null, "category COLLATE NOCASE ASC");
		while (c.moveToNext())
		{
			ids.add(c.getInt(0));
			names.add(c.getString(1));
		}
		c.close();
		db.close();
	}
}
