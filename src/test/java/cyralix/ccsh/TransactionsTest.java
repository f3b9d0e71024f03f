/*
 * Drives the transaction list for one account, which the setup creates with four transactions
 * dated relative to today: 10, 5 and 2 days ago, and one 100 days ago that falls outside the
 * default range. Each test works on the list screen in the list field and checks rows through rows
 * and row, the database through column, and the screens reached from the list through next. The
 * filter tests reopen the list after applying and expect the new rows there.
 */
package cyralix.ccsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;

public class TransactionsTest extends AppTest {
    LayoutChangesActivity list;

    /**
     * Encodes a day as the integer yyyymmdd used in the date column; Calendar months start at 0,
     * hence the +1, so month index 2 and day 7 add 307.
     */
    static int daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    Intent visa() {
        return new Intent(app, LayoutChangesActivity.class).putExtra("ACCOUNT", "Visa").putExtra("ACCOUNTID", 1);
    }

    @Before
    public void visaWithThreeTransactions() {
        // On a fresh database the account gets id 1, matching the ACCOUNTID extra, and Food
        // becomes category 2 after the seeded General.
        exec("INSERT INTO accounts (account, institution) VALUES ('Visa', 1)");
        exec("INSERT INTO categories (category) VALUES ('Food')");
        String insert = "INSERT INTO entry (account, accountId, date, description, notes, amount, category) VALUES (?, 1, ?, ?, ?, ?, ?)";
        // Food holds 50 and 4.50; Payment's -30 is under General.
        exec(insert, "Visa", daysAgo(10), "Groceries", "", 50, 2);
        exec(insert, "Visa", daysAgo(5), "Payment", "", -30, 1);
        exec(insert, "Visa", daysAgo(2), "Coffee", "latte", 4.5, 2);
        exec(insert, "Visa", daysAgo(100), "Too old", "", 9, 1);
        list = start(LayoutChangesActivity.class, visa());
    }

    View row(int i) {
        return ((ViewGroup) list.findViewById(R.id.transactionList)).getChildAt(i);
    }

    /**
     * Row texts joined by |; a row with notes carries them on a second line.
     */
    String rows() {
        ViewGroup rows = list.findViewById(R.id.transactionList);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++)
            out.append(i > 0 ? "|" : "").append(((TextView) rows.getChildAt(i).findViewById(R.id.calcEntryTextView)).getText());
        return out.toString();
    }

    void reopen() {
        list = start(LayoutChangesActivity.class, visa());
    }

    @Test
    public void listsTheDateRangeOldestFirstWithTotals() {
        // Oldest first, with the 100-day entry out of range; the total is 50 - 30 + 4.50 = 24.50.
        assertEquals("Groceries|Payment|Coffee\nNotes: latte", rows());
        assertEquals("3 transaction(s), total = 24.50", text(list, R.id.calcSummaryTotalTextView));
        assertFalse(list.findViewById(android.R.id.empty).isShown());
        assertFalse(list.findViewById(R.id.textFilter).isShown());
        // An account id with no transactions shows the empty view.
        list = start(LayoutChangesActivity.class, new Intent(app, LayoutChangesActivity.class).putExtra("ACCOUNT", "Amex").putExtra("ACCOUNTID", 2));
        assertTrue(list.findViewById(android.R.id.empty).isShown());
    }

    AddExpenseActivity openAdd() {
        shadowOf(list).clickMenuItem(R.id.enter);
        return next(list, AddExpenseActivity.class);
    }

    @Test
    public void addsATransactionWithAndWithoutAPhoto() throws Exception {
        // the camera may ask for a picture that this process never handed out
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openOutputStream(Uri.parse("content://cyralix.ccsh/x.jpg")));
        AddExpenseActivity add = openAdd();
        // The amount is an expression: 12+ is refused, while 12+3 is accepted and stored as 15.0.
        type(add, R.id.amount_editText, "12+");
        type(add, R.id.description_editText, "Lunch");
        add.findViewById(R.id.updateButton).performClick();
        assertEquals("Invalid amount!", toast());
        type(add, R.id.amount_editText, "12+3");
        type(add, R.id.description_editText, " ");
        add.findViewById(R.id.updateButton).performClick();
        assertEquals("Description cannot be empty!", toast());
        type(add, R.id.description_editText, "Lunch");
        type(add, R.id.tip_editText, "2");
        add.findViewById(R.id.updateButton).performClick();
        // The category spinner lists Food, then General, so the default position 0 stores 2 and
        // position 1 later stores 1. SQLite's || yields NULL if any part is NULL, so the trailing
        // comma shows the image is stored as an empty string.
        assertEquals("Visa,1," + daysAgo(0) + ",15.0,2.0,2,0,0,0,", column(
                "SELECT account||','||accountId||','||date||','||amount||','||tip||','||category||','||status||','||isCalc||','||isCancelled||','||image FROM entry WHERE description='Lunch'"));

        add = openAdd();
        type(add, R.id.amount_editText, "20");
        type(add, R.id.description_editText, "Taxi");
        ((Spinner) add.findViewById(R.id.category_spinner)).setSelection(1);
        tap(add, "Take receipt photo");
        Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the device's camera writes the picture where it was asked to
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(new byte[] {1, 2, 3, 4});
        }
        // The result carries no data, so the saved photo can only come from the output URI.
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        add.findViewById(R.id.updateButton).performClick();
        File photo = new File(column("SELECT image FROM entry WHERE description='Taxi'"));
        // Saving copies the picture into the private images folder under a name of ccsh_ followed
        // by digits.
        assertEquals(app.getDir("images", 0), photo.getParentFile());
        assertTrue(photo.getName().matches("ccsh_\\d+\\.jpg"));
        assertEquals(4, photo.length());
        assertEquals("1", column("SELECT category FROM entry WHERE description='Taxi'"));
        reopen();
        // A tip shows in the row text with two decimals.
        assertEquals("Groceries|Payment|Coffee\nNotes: latte|Lunch (tip=2.00)|Taxi", rows());
        assertTrue(row(4).findViewById(R.id.imageButton).isShown());
    }

    @Test
    public void editsDeletesVerifiesAndMarksPayments() {
        row(0).findViewById(R.id.editButton).performClick();
        Dialog edit = dialog();
        type(edit, R.id.description_editText, "Supermarket");
        // 40+10.25 is stored as 50.25; category position 1 is General, id 1.
        type(edit, R.id.amount_editText, "40+10.25");
        type(edit, R.id.tip_editText, "1");
        ((Spinner) edit.findViewById(R.id.category_spinner)).setSelection(1);
        ((CheckBox) edit.findViewById(R.id.cancelledCheckBox)).setChecked(true);
        click(edit, R.id.updateButton);
        assertEquals("50.25,1.0,1,1", column("SELECT amount||','||tip||','||category||','||isCancelled FROM entry WHERE description='Supermarket'"));
        // The tip and the cancelled flag are both appended to the row's text.
        assertEquals("Supermarket (tip=1.00) CANCELLED!", ((TextView) row(0).findViewById(R.id.calcEntryTextView)).getText().toString());

        // The status checkbox verifies Coffee, setting status to 1.
        row(2).findViewById(R.id.calcStatusCheckBox).performClick();
        assertEquals("1", column("SELECT status FROM entry WHERE description='Coffee'"));

        row(1).findViewById(R.id.calcSwitch).performClick();
        assertEquals("1", column("SELECT isCalc FROM entry WHERE description='Payment'"));
        // The subtotal counts only the -30.00 payment; the cancelled Supermarket row above it adds
        // nothing.
        assertEquals("Credit: 0.00\nDebit: -30.00\nSub-total: -30.00", text(row(1), R.id.calcSubtotalTextView));
        assertTrue(row(1).findViewById(R.id.calcPaymentSplitterView).isShown());
        // Coffee's date text ends with its amount on a new line.
        assertTrue(text(row(2), R.id.calcDateTextView).endsWith("\n4.50"));
        // Only the switched row shows a subtotal.
        assertFalse(row(0).findViewById(R.id.calcSubtotalTextView).isShown());

        row(2).findViewById(R.id.deleteButton).performClick();
        // Deleting asks for confirmation; the row then leaves both the table and the list.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", column("SELECT id FROM entry WHERE description='Coffee'"));
        assertEquals("Supermarket (tip=1.00) CANCELLED!|Payment", rows());

        // Clearing the flag means the deleted row is no longer cancelled, so the subtotal checked
        // next cannot rest on the cancellation.
        exec("UPDATE entry SET isCancelled=0");
        reopen();
        row(0).findViewById(R.id.deleteButton).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // the payment's group loses the deleted amount
        assertEquals("Credit: 0.00\nDebit: -30.00\nSub-total: -30.00", text(row(0), R.id.calcSubtotalTextView));
    }

    /**
     * Overload for a row or a dialog's window, which are views rather than activities.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAndHidesTheReceipt() throws Exception {
        File receipt = new File(app.getDir("images", 0), "ccsh_1.jpg");
        try (FileOutputStream out = new FileOutputStream(receipt)) {
            // A real 20 by 30 JPEG in the images folder, so the receipt can be decoded when shown.
            Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        exec("UPDATE entry SET image=? WHERE description='Coffee'", receipt.getPath());
        reopen();
        // Row 0 has no image, so its button is hidden; row 2, Coffee, has one.
        assertFalse(row(0).findViewById(R.id.imageButton).isShown());
        View large = list.findViewById(R.id.largeImageView);
        row(2).findViewById(R.id.imageButton).performClick();
        assertTrue(large.isShown());
        large.performClick();
        assertFalse(large.isShown());
        row(2).findViewById(R.id.imageButton).performClick();
        // Back first closes the enlarged receipt and leaves the screen running.
        list.onBackPressed();
        assertFalse(large.isShown());
        assertFalse(list.isFinishing());
    }

    FilterActivity openFilter() {
        shadowOf(list).clickMenuItem(R.id.filter);
        return next(list, FilterActivity.class);
    }

    @Test
    public void filtersTheList() {
        FilterActivity filter = openFilter();
        // The default range starts 45 days back, which is why the 100-day entry is not listed.
        assertEquals("45", text(filter, R.id.days_from));
        type(filter, R.id.description_filter, "cof");
        tap(filter, "Apply");
        reopen();
        // The description filter matches part of the text regardless of case.
        assertEquals("Coffee\nNotes: latte", rows());
        assertTrue(list.findViewById(R.id.textFilter).isShown());

        filter = openFilter();
        // The filter screen reopens with the last values applied.
        assertEquals("cof", text(filter, R.id.description_filter));
        type(filter, R.id.description_filter, "");
        type(filter, R.id.amount_filter, "abc");
        tap(filter, "Apply");
        assertEquals("Invalid amount!", toast());
        // With 10 and compare position 1, the list keeps -30 and 4.50 and drops 50.
        type(filter, R.id.amount_filter, "10");
        ((Spinner) filter.findViewById(R.id.compare_filter)).setSelection(1);
        tap(filter, "Apply");
        reopen();
        assertEquals("Payment|Coffee\nNotes: latte", rows());

        filter = openFilter();
        type(filter, R.id.amount_filter, "");
        // Days 200 to 50 back take in only the 100-day entry.
        type(filter, R.id.days_from, "200");
        type(filter, R.id.days_to, "50");
        tap(filter, "Apply");
        reopen();
        assertEquals("Too old", rows());

        filter = openFilter();
        type(filter, R.id.days_from, "45");
        type(filter, R.id.days_to, "0");
        ((Spinner) filter.findViewById(R.id.category_filter)).setSelection(1);
        ((CheckBox) filter.findViewById(R.id.verified_filter)).setChecked(true);
        // Groceries is marked verified before the filter is applied; with category position 1 and
        // the checkbox ticked, only Coffee remains, and Payment, under General, is dropped too.
        exec("UPDATE entry SET status=1 WHERE description='Groceries'");
        tap(filter, "Apply");
        reopen();
        assertEquals("Coffee\nNotes: latte", rows());
    }

    @Test
    public void emailsTheReport() {
        tap(list, "Email");
        Dialog email = dialog();
        // An address without @ is refused; an accepted one is lowercased.
        type(email, R.id.emailEditText, "me.example.com");
        click(email, R.id.sendButton);
        assertEquals("Invalid email!", toast());
        type(email, R.id.emailEditText, "Me@Example.com");
        click(email, R.id.sendButton);
        // The started intent carries the send intent in EXTRA_INTENT.
        Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("me@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String report = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(report.contains("Account: Visa"));
        // Each line gives date, description, amount, tip, category name, notes and status.
        assertTrue(report.contains(LayoutChangesActivity.formatDate(daysAgo(2), true) + " Coffee 4.50 0.00 Food latte (Unverified)"));
        assertTrue(report.endsWith("3 transactions, total amount = 24.50\n"));
    }

    String drawnTexts(ChartActivity chart) {
        View view = ((ViewGroup) chart.findViewById(android.R.id.content)).getChildAt(0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        // ShadowCanvas records what was drawn: the arc count stands for pie slices, and the text
        // events follow in drawing order.
        StringBuilder out = new StringBuilder(shadow.getArcPaintHistoryCount() + " slices:");
        for (int i = 0; i < shadow.getTextHistoryCount(); i++)
            out.append(" ").append(shadow.getDrawnTextEvent(i).text);
        return out.toString();
    }

    @Test
    public void chartsTheAmountsAndTheCategories() {
        tap(list, "Chart");
        // The amounts chart draws no arcs and labels the amounts newest first.
        assertEquals("0 slices: 4.50 -30.00 50.00", drawnTexts(next(list, ChartActivity.class)));
        tap(list, "Pie Chart");
        // One slice: Food's 50 + 4.50 = 54.50; the -30.00 General payment gets none.
        assertEquals("1 slices: Food 54.50", drawnTexts(next(list, ChartActivity.class)));
    }

    @Test
    public void calculatorsEvaluate() {
        tap(list, "Show Calculator");
        assertTrue(list.findViewById(R.id.linearLayout).isShown());
        type(list, R.id.calculatorEditText, "2*3");
        tap(list, "=");
        // The inline calculator shows two decimals after =, and the dialog shows three as the text
        // is typed.
        assertEquals("6.00", text(list, R.id.resultTextView));
        tap(list, "Hide Calculator");
        assertFalse(list.findViewById(R.id.linearLayout).isShown());

        tap(list, "Calculator");
        Dialog calculator = dialog();
        type(calculator, R.id.calculatorEditText, "1/4");
        assertEquals("0.250", text(calculator.getWindow().getDecorView(), R.id.resultTextView));
        type(calculator, R.id.calculatorEditText, "(");
        assertEquals("Err", text(calculator.getWindow().getDecorView(), R.id.resultTextView));
        click(calculator, R.id.cancelButton);
        assertFalse(calculator.isShowing());
    }
}
