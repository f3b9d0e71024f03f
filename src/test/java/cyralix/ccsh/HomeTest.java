/*
 * Checks the home screen and what it reaches: the six-item list, the rating prompt driven by a
 * launch counter in the user_input preferences, the password that gates Accounts, the calculator
 * dialog, the options menu, the tip and mortgage calculators, and adding categories that the
 * expense screen then offers. Screens opened from home are followed with next, which asserts the
 * started class before starting it.
 */
package cyralix.ccsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends AppTest {
    SharedPreferences prefs() {
        return app.getSharedPreferences("user_input", 0);
    }

    /**
     * Clicks a list item by position, passing the row view and the position as id, then idles so
     * the click's work finishes.
     */
    void tap(MainActivity home, int position) {
        ListView list = home.findViewById(R.id.activities_list);
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    @Test
    public void homeListOpensEachScreen() {
        MainActivity home = start(MainActivity.class);
        ListView list = home.findViewById(R.id.activities_list);
        String[] titles = {"Accounts", "Categories", "Password", "Tip calculator", "Mortgage calculator", "Calculator"};
        // Five classes for six titles: the sixth, Calculator, opens a dialog instead of a screen,
        // which the checks after the loop cover.
        Class<?>[] screens = {AccountsActivity.class, CategoriesActivity.class, PasswordActivity.class,
                TipCalculatorActivity.class, MortgageCalculatorActivity.class};
        assertEquals(6, list.getChildCount());
        for (int i = 0; i < 6; i++)
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        for (int i = 0; i < screens.length; i++) {
            tap(home, i);
            // The raw Class cast lets a Class<?> pass where next needs a typed activity class.
            next(home, (Class) screens[i]);
        }
        tap(home, 5);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void asksToRateEverySixthLaunch() {
        // From 4, the first launch shows no prompt and the second does; from 11, one launch is
        // enough. The neutral button sets the count back to 0, while negative and positive set it
        // to -1, which later launches leave as it is.
        prefs().edit().putInt("times_used", 4).commit();
        start(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        start(MainActivity.class);
        assertEquals("Rate The App!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, prefs().getInt("times_used", 99));

        prefs().edit().putInt("times_used", 11).commit();
        start(MainActivity.class);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(-1, prefs().getInt("times_used", 99));
        start(MainActivity.class);
        assertEquals(-1, prefs().getInt("times_used", 99));

        prefs().edit().putInt("times_used", 5).commit();
        MainActivity home = start(MainActivity.class);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, prefs().getInt("times_used", 99));
        // The positive button also opens the app's store page.
        assertEquals("https://play.google.com/store/apps/details?id=cyralix.ccsh",
                shadowOf(home).getNextStartedActivity().getData().toString());
    }

    @Test
    public void passwordIsSetThenGuardsAccounts() {
        PasswordActivity password = start(PasswordActivity.class);
        // No password is stored yet, so the old-password field is disabled and setting one needs
        // only the new value.
        assertFalse(password.findViewById(R.id.old_password).isEnabled());
        type(password, R.id.new_password, "secret");
        tap(password, "Set Password");
        // The password is kept as typed under the key password.
        assertEquals("secret", prefs().getString("password", ""));

        password = start(PasswordActivity.class);
        type(password, R.id.old_password, "wrong");
        type(password, R.id.new_password, "other");
        tap(password, "Set Password");
        assertEquals("The current password was incorrect!", toast());
        assertEquals("secret", prefs().getString("password", ""));

        MainActivity home = start(MainActivity.class);
        tap(home, 0);
        // Accounts is item 0 and now asks for the password first; the same dialog stays open after
        // a wrong answer and then accepts the right one.
        Dialog gate = dialog();
        type(gate, R.id.answer_text, "guess");
        click(gate, R.id.done_button);
        assertEquals("Incorrect password!", toast());
        assertNull(shadowOf(home).getNextStartedActivity());
        type(gate, R.id.answer_text, "secret");
        click(gate, R.id.done_button);
        next(home, AccountsActivity.class);
    }

    @Test
    public void calculatorDialogEvaluates() {
        MainActivity home = start(MainActivity.class);
        // Called directly as a click handler, with no view.
        home.calculatorClicked(null);
        Dialog calculator = dialog();
        type(calculator, R.id.split_calculator, "3+4");
        // The result follows the text as it is typed, with three decimals; no button is pressed.
        assertEquals("7.000", ((TextView) calculator.findViewById(R.id.calculator_results)).getText().toString());
        type(calculator, R.id.split_calculator, "3+");
        assertEquals("Err", ((TextView) calculator.findViewById(R.id.calculator_results)).getText().toString());
        click(calculator, R.id.calculator_clear_button);
        assertEquals("", ((TextView) calculator.findViewById(R.id.split_calculator)).getText().toString());
        click(calculator, R.id.cancel_button);
        assertFalse(calculator.isShowing());
    }

    @Test
    public void optionsMenuOpensItsScreens() {
        MainActivity home = start(MainActivity.class);
        shadowOf(home).clickMenuItem(R.id.whats_new_item);
        next(home, CrossfadeActivity.class);
        shadowOf(home).clickMenuItem(R.id.rate_item);
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=cyralix.ccsh", rate.getData().toString());
        shadowOf(home).clickMenuItem(R.id.backup_item);
        // Backup and restore first ask for confirmation; only the start of each message is
        // checked.
        assertTrue(shadowOf((AlertDialog) dialog()).getMessage().toString().startsWith("You are about to back up"));
        shadowOf(home).clickMenuItem(R.id.restore_item);
        assertTrue(shadowOf((AlertDialog) dialog()).getMessage().toString().startsWith("You are about to restore"));
    }

    @Test
    public void tipCalculatorSplitsTheBill() {
        TipCalculatorActivity tip = start(TipCalculatorActivity.class);
        type(tip, R.id.edit_everybody_share_no_tax, "8");
        type(tip, R.id.edit_your_share_before_taxes, "40");
        type(tip, R.id.edit_your_share_after_taxes, "50");
        type(tip, R.id.edit_tip_rate, "15");
        tap(tip, "Calculate My Share");
        // 1.20 is 15% of 8, and the total 41.20 is the 40.00 share plus that tip.
        assertEquals("Your suggested tip is 1.20\nYour share including taxes is 40.00", text(tip, R.id.text_result));
        assertEquals("Your share including taxes and tip is 41.20", text(tip, R.id.text_result_total));
        type(tip, R.id.edit_your_share_after_taxes, "3x");
        tap(tip, "Calculate My Share");
        assertEquals("Invalid input!  Try again.", text(tip, R.id.text_result));

        // The screen's own calculator shows two decimals, unlike the home dialog's three.
        type(tip, R.id.calculator_entry, "2*(3+4)");
        tap(tip, "Calculate");
        assertEquals("14.00", text(tip, R.id.calculator_value));
    }

    @Test
    public void mortgageCalculatorGivesPaymentAndSchedule() {
        MortgageCalculatorActivity mortgage = start(MortgageCalculatorActivity.class);
        type(mortgage, R.id.bill_total_boxEdit, "100000");
        tap(mortgage, "Calculate My Mortgage");
        // The other inputs keep the values the screen starts with.
        assertEquals("Your monthly payment is 536.82", text(mortgage, R.id.bill_text));
        String schedule = text(mortgage, R.id.results_text);
        // Total interest is the repayment less the principal: 193255.78 - 100000 = 93255.78. The
        // last month's principal equals the balance left after month 359, so the schedule ends at
        // zero.
        assertTrue(schedule.startsWith("Your total repayment will be 193255.78\nTotal interest: 93255.78"));
        assertTrue(schedule.contains("Month 359: P=532.38 I=4.45\nOutstanding principal=534.59\n\nMonth 360: P=534.59 I=2.23"));

        type(mortgage, R.id.bill_total_boxEdit, "0");
        tap(mortgage, "Calculate My Mortgage");
        // A zero principal is refused with the same message as malformed input.
        assertEquals("Invalid input!  Try again.", text(mortgage, R.id.bill_text));

        type(mortgage, R.id.split_calculator, "-1.5*4");
        tap(mortgage, "Calculate");
        // A leading unary minus is accepted: -1.5*4 gives -6.00.
        assertEquals("-6.00", text(mortgage, R.id.calculator_results));
    }

    @Test
    public void categoriesAreListedAddedAndOffered() {
        MainActivity home = start(MainActivity.class);
        tap(home, 1);
        CategoriesActivity categories = next(home, CategoriesActivity.class);
        ListView names = categories.findViewById(R.id.categories_list);
        // Only the seeded General exists at first.
        assertEquals(1, names.getCount());
        assertEquals("General", names.getItemAtPosition(0));
        for (String name : new String[] {"Zoo", " ", "auto"}) {
            type(categories, R.id.category_text, name);
            tap(categories, "Add Category");
        }
        // The latest toast is still the blank name's rejection, so the valid add after it shows
        // none.
        assertEquals("Invalid category name!", toast());
        assertEquals(3, names.getCount());
        // The order ignores case: in plain character order General and Zoo would come before auto.
        assertEquals("auto,General,Zoo", names.getItemAtPosition(0) + "," + names.getItemAtPosition(1) + "," + names.getItemAtPosition(2));

        AddExpenseActivity add = start(AddExpenseActivity.class,
                new Intent(app, AddExpenseActivity.class).putExtra("ACCOUNT", "Visa").putExtra("ACCOUNTID", 1));
        Spinner category = add.findViewById(R.id.category_spinner);
        // The expense screen's spinner offers the categories in the same order, so Zoo is at
        // position 2.
        assertEquals("Zoo", category.getItemAtPosition(2));
        category.setSelection(2);
        type(add, R.id.description_editText, "Tickets");
        type(add, R.id.amount_editText, "30");
        tap(add, "Save");
        // The entry stores the category's id, not its name.
        assertEquals(column("SELECT id FROM categories WHERE category='Zoo'"), column("SELECT category FROM entry"));
    }
}
