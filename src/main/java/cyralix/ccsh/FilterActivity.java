/*
 * Loads the current transaction filter from shared preferences into the form. On Apply it checks
 * the day counts and the amount, writes every field back in one commit and goes up to the
 * account's transactions. Each spinner's positions follow a list in the same order as its adapter,
 * COMPARISONS or categoryIds. A saved value becomes a position through indexOf, and a position
 * becomes a value through get.
 */
package cyralix.ccsh;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import app.ledger.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sets the filter of the transactions list. The keys, types and defaults are the ones that
 * LayoutChangesActivity.reloadEntries reads from "MyPrefsFile".
 */
public class FilterActivity extends AppCompatActivity {
    /**
     * These are the comparison spinner's positions, and the saved value is the symbol itself.
     */
    private static final List<String> COMPARISONS = Arrays.asList("=", "<", ">");
    private SharedPreferences prefs;
    // Position 0 of the category spinner is "All" (-1); the others follow categoryIds
    private final ArrayList<Integer> categoryIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_activity);
        setSupportActionBar(findViewById(R.id.my_toolbar));
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, android.R.color.black)));
        setTitle(getIntent().getStringExtra("ACCOUNT") + " " + getString(R.string.filter));

        // The defaults of 45 and 0 days and empty texts apply until Apply first saves values.
        prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        ((EditText) findViewById(R.id.days_from)).setText(String.valueOf(prefs.getInt("number_of_days", 45)));
        ((EditText) findViewById(R.id.days_to)).setText(String.valueOf(prefs.getInt("number_of_days_to", 0)));
        ((EditText) findViewById(R.id.description_filter)).setText(prefs.getString("description_filter", ""));
        ((EditText) findViewById(R.id.notes_filter)).setText(prefs.getString("notes_filter", ""));
        ((EditText) findViewById(R.id.amount_filter)).setText(prefs.getString("amount_filter", ""));
        ((CheckBox) findViewById(R.id.verified_filter)).setChecked(prefs.getBoolean("verified_filter", false));

        Spinner compare = findViewById(R.id.compare_filter);
        compare.setAdapter(spinnerAdapter(COMPARISONS));
        // An unknown saved symbol gives indexOf -1, and max turns that into position 0, which is
        // "=".
        compare.setSelection(Math.max(0, COMPARISONS.indexOf(prefs.getString("compare_filter", "="))));

        ArrayList<String> categoryNames = new ArrayList<>();
        categoryNames.add("All");
        // "All" is added before loadCategories appends the real categories, so both lists stay
        // aligned.
        categoryIds.add(-1);
        new DatabaseHelper(this).loadCategories(categoryNames, categoryIds);
        Spinner category = findViewById(R.id.category_filter);
        category.setAdapter(spinnerAdapter(categoryNames));
        // A saved -1 matches "All" at index 0. A saved id whose category no longer exists gives -1
        // and falls back to position 0 as well.
        category.setSelection(Math.max(0, categoryIds.indexOf(prefs.getInt("category_filter", -1))));
    }

    private ArrayAdapter<String> spinnerAdapter(List<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    // Called when Apply is clicked: saves the filter and goes back up to the account's list
    public void applyFilter(View view) {
        // Both day counts must be whole numbers. An empty field fails too, and then nothing is
        // saved.
        int daysFrom, daysTo;
        try {
            daysFrom = Integer.parseInt(text(R.id.days_from));
            daysTo = Integer.parseInt(text(R.id.days_to));
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Invalid number of days!", Toast.LENGTH_LONG).show();
            return;
        }
        String amount = text(R.id.amount_filter);
        // An empty amount is allowed and is saved as empty.
        if (!amount.isEmpty()) {
            try {
                // reloadEntries parses it the same way
                Float.parseFloat(amount);
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Invalid amount!", Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Every key is written in one edit, and commit writes synchronously, so the list screen
        // finds the new values when it reloads after navigating up.
        prefs.edit()
                .putInt("number_of_days", daysFrom)
                .putInt("number_of_days_to", daysTo)
                .putString("description_filter", text(R.id.description_filter))
                .putString("notes_filter", text(R.id.notes_filter))
                .putString("compare_filter", COMPARISONS.get(((Spinner) findViewById(R.id.compare_filter)).getSelectedItemPosition()))
                .putString("amount_filter", amount)
                .putBoolean("verified_filter", ((CheckBox) findViewById(R.id.verified_filter)).isChecked())
                .putInt("category_filter", categoryIds.get(((Spinner) findViewById(R.id.category_filter)).getSelectedItemPosition()))
                .commit();
        // Goes up to LayoutChangesActivity with this screen's account extras, built by
        // transactionsIntent.
        NavUtils.navigateUpTo(this, getSupportParentActivityIntent());
    }

    // Up goes back to the account's transactions, which need the account's extras
    @Override
    public Intent getSupportParentActivityIntent() {
        return transactionsIntent(this);
    }

    /** The transactions screen of the account that this screen was started for. */
    static Intent transactionsIntent(AppCompatActivity activity) {
        // Copies ACCOUNT and ACCOUNTID from the calling activity's own intent, and a missing
        // ACCOUNTID becomes 0. AddExpenseActivity uses this too, so each screen started with those
        // extras returns to the same account.
        Intent intent = new Intent(activity, LayoutChangesActivity.class);
        intent.putExtra("ACCOUNT", activity.getIntent().getStringExtra("ACCOUNT"));
        intent.putExtra("ACCOUNTID", activity.getIntent().getIntExtra("ACCOUNTID", 0));
        return intent;
    }
}
