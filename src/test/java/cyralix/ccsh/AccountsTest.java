/*
 * Drives the accounts screen the way a user would, with the shared helpers that tap views, fill
 * dialogs and press alert buttons, and checks the outcome on screen and in the database through
 * exec and column. Each test starts from openAccounts, which grants the image permission, creates
 * the Backups folder on external storage and starts the screen into the accounts field. Folder
 * access goes through pickFolder, which answers the app's prompt with that same Backups folder, so
 * files the app writes can be read back through the folder field. Printing is observed through the
 * WebView shadow, which keeps the last loaded HTML in a static field.
 */
package cyralix.ccsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = AccountsTest.ShadowLoadingWebView.class)
public class AccountsTest extends AppTest {
    final File folder = new File(Environment.getExternalStorageDirectory(), "Backups");
    AccountsActivity accounts;

    /** A page that loads at once, as the device's WebView would load the printed HTML. */
    @Implements(WebView.class)
    public static class ShadowLoadingWebView extends ShadowWebView {
        /**
         * Static because the test reads it without a handle on the shadow instance; it holds the
         * HTML of the latest load.
         */
        static String html;

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            html = data;
            // Fires the page-finished callbacks at once, so the app's wait for the page ends
            // inside this same call, before the base shadow records the load.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    @Before
    public void openAccounts() {
        // Granted before the screen starts, so the screen finds the permission already held.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        // The folder must exist before a test writes into it or the picked tree points at it.
        folder.mkdirs();
        accounts = start(AccountsActivity.class);
    }

    ViewGroup rows() {
        return accounts.findViewById(R.id.list_container);
    }

    /**
     * The institution is a spinner position, and the tests check each chosen position against the
     * logo drawable its row then shows.
     */
    void addAccount(String name, int institution) {
        tap(accounts, "Add Account");
        Dialog dialog = dialog();
        type(dialog, R.id.inputName, name);
        ((Spinner) dialog.findViewById(R.id.instSpinner)).setSelection(institution);
        click(dialog, R.id.btnSave);
    }

    /**
     * Takes accountId from the accounts row of the same name, so the account must be added first;
     * an unknown name inserts nothing. The fixed date and category 1 are what the export and print
     * checks expect back.
     */
    void addEntry(String account, String description, double amount) {
        exec("INSERT INTO entry (account, accountId, date, description, amount, category) "
                + "SELECT ?, id, 20260105, ?, ?, 1 FROM accounts WHERE account = ?", account, description, amount, account);
    }

    String names() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows().getChildCount(); i++)
            out.append(i > 0 ? "," : "").append(((TextView) rows().getChildAt(i).findViewById(R.id.row_item_title)).getText());
        return out.toString();
    }

    /**
     * Gives the resource id the row's logo drawable was created from, for comparison with
     * R.drawable ids.
     */
    int picture(int row) {
        ImageView logo = rows().getChildAt(row).findViewById(R.id.account_logo);
        return shadowOf(logo.getDrawable()).getCreatedFromResId();
    }

    /** The device's folder picker answers with the folder, after the app's prompt. */
    void pickFolder(Activity activity) {
        // The app's prompt is asserted first, since the picker only starts after its positive
        // button is pressed.
        assertEquals("Please choose a local folder for backup & restore and try again.",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Answers the picker with the tree URI of the Backups folder, the one the folder field
        // points at, then idles so the result's callbacks run.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(ExternalStorageProvider.treeUri("Backups")));
        idle();
    }

    @Test
    public void listsAddsAndRefusesEmptyNames() {
        assertTrue(accounts.findViewById(android.R.id.empty).isShown());
        addAccount("Visa Card", 1);
        addAccount("Amex", 3);
        // Rows come sorted by name, so the second account added is listed first.
        assertEquals("Amex,Visa Card", names());
        assertEquals(R.drawable.account_images_amex, picture(0));
        assertEquals(R.drawable.account_images_visa, picture(1));
        assertTrue(!accounts.findViewById(android.R.id.empty).isShown());

        // A name of only spaces counts as empty: the alert appears and the table keeps its two
        // rows.
        addAccount("   ", 2);
        assertEquals("Please provide an account name to add!", shadowOf((android.app.AlertDialog) dialog()).getMessage().toString());
        assertEquals("Amex,Visa Card", column("SELECT account FROM accounts ORDER BY account"));
    }

    @Test
    public void editsByLongPressAndByTheRowMenu() {
        addAccount("Visa", 1);
        addEntry("Visa", "Coffee", 3.5);
        // A long press on the title opens the same edit dialog as the row menu.
        rows().getChildAt(0).findViewById(R.id.row_item_title).performLongClick();
        Dialog edit = dialog();
        type(edit, R.id.inputName, "Chase Visa");
        ((Spinner) edit.findViewById(R.id.instSpinner)).setSelection(7);
        click(edit, R.id.btnSave);
        assertEquals("Chase Visa", names());
        assertEquals(R.drawable.account_images_chase, picture(0));

        rows().getChildAt(0).findViewById(R.id.overflow_button).performClick();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(3, menu.getAdapter().getCount());
        // the row menu's items: Edit, Delete, Export
        menu.performItemClick(null, 0, 0);
        // The idle lets the popup's click handler open the edit dialog.
        idle();
        Dialog menuEdit = dialog();
        type(menuEdit, R.id.inputName, "Citi");
        click(menuEdit, R.id.btnSave);
        assertEquals("Citi", column("SELECT account FROM accounts"));
        // Only the name was typed, so the institution from the first edit is kept, which shows the
        // dialog opens with the stored value.
        assertEquals("7", column("SELECT institution FROM accounts"));
        // the account's transactions follow its new name
        assertEquals("Citi", column("SELECT account FROM entry"));
    }

    @Test
    public void deletesAnAccountWithItsTransactions() {
        addAccount("Visa", 1);
        addAccount("Amex", 3);
        addEntry("Visa", "Coffee", 3.5);
        addEntry("Amex", "Book", 12);
        // Rows are sorted by name, so row 1 is the first account added; only its transaction goes
        // with it, and the other account's Book remains.
        rows().getChildAt(1).findViewById(R.id.delete_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Amex", names());
        assertEquals("Amex", column("SELECT account FROM accounts"));
        assertEquals("Book", column("SELECT description FROM entry"));
    }

    @Test
    public void exportsAnAccountIntoThePickedFolder() throws Exception {
        addAccount("Visa", 1);
        addEntry("Visa", "Coffee", 3.5);
        rows().getChildAt(0).findViewById(R.id.export_button).performClick();
        Dialog export = dialog();
        type(export, R.id.inputName, "");
        click(export, R.id.btnSave);
        // No folder is chosen yet, so the first save asks for one; the empty name is only refused
        // on the save after the folder is picked.
        pickFolder(accounts);
        click(export, R.id.btnSave);
        assertEquals("Invalid filename!", toast());

        type(export, R.id.inputName, "visa.csv");
        click(export, R.id.btnSave);
        assertEquals("visa.csv saved to SD card!", toast());
        // Amount and tip are written with two decimals, the missing notes print as null and status
        // 0 as Unverified.
        assertEquals("Account,Date,Description,Amount,Notes,Tip,Status\nVisa,1/5/2026,Coffee,3.50,null,0.00,Unverified\n",
                new String(Files.readAllBytes(new File(folder, "visa.csv").toPath()), StandardCharsets.UTF_8));
        // a comma is quoted, and the shorter export replaces the whole file
        exec("UPDATE entry SET description='a,b'");
        click(export, R.id.btnSave);
        assertEquals("Account,Date,Description,Amount,Notes,Tip,Status\nVisa,1/5/2026,\"a,b\",3.50,null,0.00,Unverified\n",
                new String(Files.readAllBytes(new File(folder, "visa.csv").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void printsAllTransactions() {
        addAccount("Visa", 1);
        addEntry("Visa", "Coffee", 3.5);
        // The idle lets the loaded page's callback hand the HTML on to printing.
        shadowOf(accounts).clickMenuItem(R.id.menu_print_accounts);
        idle();
        assertTrue(ShadowLoadingWebView.html.contains("<h1>Transactions List</h1><br><p>Account,Date,Description,Amount,Notes,Tip,Status<br>Visa,1/5/2026,Coffee,3.50"));
        boolean printed = false;
        // Printing shows only as a log message naming the platform's print feature, so the logs
        // are scanned for it.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            printed |= item.msg.contains("android.software.print");
        assertTrue("handed to the print service", printed);
    }

    @Test
    public void backsUpFromHomeAndRestoresOnAccounts() throws Exception {
        addAccount("Visa", 1);
        addEntry("Visa", "Coffee", 3.5);
        File images = app.getDir("images", 0);
        // A receipt image in the app's private images folder, which a backup copies and a restore
        // puts back.
        Files.write(new File(images, "ccsh_1.jpg").toPath(), new byte[] {1, 2, 3});

        // an older, larger backup is in the folder
        Files.write(new File(folder, "ccsh.db").toPath(), new byte[100000]);
        MainActivity home = start(MainActivity.class);
        shadowOf(home).clickMenuItem(R.id.backup_item);
        press(DialogInterface.BUTTON_POSITIVE);
        pickFolder(home);
        // the picked folder replays the backup's confirmation
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Accounts were successfully backed up to SD card!", toast());
        // Equal lengths show the 100000-byte file was replaced whole, not written over from its
        // start.
        assertEquals(app.getDatabasePath("FeedReader.db").length(), new File(folder, "ccsh.db").length());
        assertEquals(3, new File(folder, "ccsh_1.jpg").length());

        // Removing the image and the account, then adding another, gives the restore something to
        // undo.
        new File(images, "ccsh_1.jpg").delete();
        rows().getChildAt(0).findViewById(R.id.delete_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        addAccount("Amex", 3);
        shadowOf(accounts).clickMenuItem(R.id.menu_restore);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Accounts were successfully restored from SD card!", toast());
        // The deleted account is back with its transaction and image and the later one is gone, so
        // a restore replaces the data rather than merging it.
        assertEquals("Visa", names());
        assertEquals("Coffee", column("SELECT description FROM entry"));
        assertEquals(3, new File(images, "ccsh_1.jpg").length());

        // An empty backup file makes the restore fail, and the two accounts in place stay
        // untouched.
        Files.write(new File(folder, "ccsh.db").toPath(), new byte[0]);
        addAccount("Amex", 3);
        shadowOf(accounts).clickMenuItem(R.id.menu_restore);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Restoring from SD card failed!", toast());
        assertEquals("Amex,Visa", column("SELECT account FROM accounts ORDER BY account"));
    }
}
