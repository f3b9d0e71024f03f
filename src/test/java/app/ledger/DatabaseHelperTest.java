/*
 * Opens a fresh database through the helper, adds an account and a transaction, then runs onCreate
 * and onUpgrade twice more on the same open database. It checks that the seeded category is not
 * duplicated, that the rows survive, and that columns left out of the inserts read back as zero.
 */
package app.ledger;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    @Test
    public void repeatedCreateAndUpgradeKeepEverything() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(6, db.getVersion());
        assertEquals("General", DatabaseUtils.stringForQuery(db, "SELECT category FROM categories", null));
        db.execSQL("INSERT INTO accounts (account) VALUES ('Visa')");
        db.execSQL("INSERT INTO entry (account, accountId, date, description, amount, category) VALUES ('Visa', 1, 20260105, 'Coffee', 3.5, 1)");
        for (int i = 0; i < 2; i++) {
            helper.onCreate(db);
            // Old and new version are both 6 here, so whatever onUpgrade runs must leave an
            // up-to-date schema and its data as they are.
            helper.onUpgrade(db, db.getVersion(), 6);
        }
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "categories"));
        assertEquals("Visa,0", DatabaseUtils.stringForQuery(db, "SELECT account||','||institution FROM accounts", null));
        assertEquals("Coffee,0.0,0,0,0", DatabaseUtils.stringForQuery(db,
                "SELECT description||','||tip||','||status||','||isCalc||','||isCancelled FROM entry", null));
        db.close();
    }
}
