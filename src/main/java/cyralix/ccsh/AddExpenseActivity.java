/*
 * Collects a new transaction and inserts one row into the entry table for the account passed in
 * the extras, then returns up to that account's transactions. onCreate fills the category spinner
 * through loadCategories and keeps categoryIds in the same order as the names. takePhoto and
 * onActivityResult share photoFile. Its path is copied into imagePath only when the camera reports
 * success, and saveEntry stores whatever imagePath holds, which is empty when no photo was taken.
 */
package cyralix.ccsh;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import app.ledger.DatabaseHelper;
import app.ledger.ExpressionEvaluator;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Form for a new transaction of the account in the ACCOUNT and ACCOUNTID extras, with an optional
 * receipt photo.
 */
public class AddExpenseActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult checks to recognise the camera's result.
     */
    private static final int TAKE_PHOTO = 1;
    private DatabaseHelper dbHelper;
    private final ArrayList<Integer> categoryIds = new ArrayList<>();
    private File photoFile;
    private String imagePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_expense_activity);
        setSupportActionBar(findViewById(R.id.my_toolbar));
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, android.R.color.black)));
        setTitle(getIntent().getStringExtra("ACCOUNT") + " " + getString(R.string.add_transaction));

        dbHelper = new DatabaseHelper(this);
        // The form is the edit dialog's, less what a new entry has no use for; the date starts today.
        findViewById(R.id.calcDateTextView).setVisibility(View.GONE);
        findViewById(R.id.cancelledCheckBox).setVisibility(View.GONE);
        Calendar today = Calendar.getInstance();
        ((DatePicker) findViewById(R.id.datePicker)).updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH));
        ArrayList<String> categoryNames = new ArrayList<>();
        dbHelper.loadCategories(categoryNames, categoryIds);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categoryNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) findViewById(R.id.category_spinner)).setAdapter(adapter);

        Button saveButton = findViewById(R.id.updateButton);
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEntry();
            }
        });
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Trims the text of an EditText, so a field of only spaces counts as empty.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void saveEntry() {
        // tip starts at 0 because parseFloat throws before assigning, so a blank or unparsable tip
        // field is saved as 0 instead of blocking the save.
        float amount, tip = 0;
        try {
            // The amount may be an expression, so 12.50+3*2 gives 18.5. The result is narrowed to
            // float before it is saved.
            amount = (float) ExpressionEvaluator.evaluate(text(R.id.amount_editText));
        } catch (Exception ex) {
            // Any failure stops the save with a message and leaves the form as it is. This
            // includes an empty field, which the evaluator rejects.
            Log.e("AddTransaction", "Exception thrown: " + ex.toString());
            Toast.makeText(this, "Invalid amount!", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Unlike the amount, the tip is read as a plain number, so input such as 1+1 leaves it
            // at 0.
            tip = Float.parseFloat(text(R.id.tip_editText));
        } catch (Exception ex) {
            Log.e("AddTransaction", "Exception thrown: " + ex.toString());
        }
        String description = text(R.id.description_editText);
        // This check runs after both numbers are read, so a bad amount is reported before an empty
        // description.
        if (description.isEmpty()) {
            Toast.makeText(this, "Description cannot be empty!", Toast.LENGTH_SHORT).show();
            return;
        }
        DatePicker picker = findViewById(R.id.datePicker);
        ContentValues values = new ContentValues();
        values.put("account", getIntent().getStringExtra("ACCOUNT"));
        values.put("accountId", getIntent().getIntExtra("ACCOUNTID", 0));
        // The date is stored as a yyyymmdd number. DatePicker months start at 0, so month index 2
        // and day 7 of year Y give Y*10000 + 300 + 7.
        values.put("date", picker.getYear() * 10000 + (picker.getMonth() + 1) * 100 + picker.getDayOfMonth());
        values.put("description", description);
        values.put("notes", text(R.id.notes_editText));
        values.put("image", imagePath);
        values.put("amount", amount);
        values.put("tip", tip);
        // A new entry starts with status, isCalc and isCancelled at 0, the same values as the
        // table defaults.
        values.put("status", 0);
        // The spinner position indexes categoryIds, which loadCategories filled in the same order
        // as the names shown.
        values.put("category", categoryIds.get(((Spinner) findViewById(R.id.category_spinner)).getSelectedItemPosition()));
        values.put("isCalc", 0);
        values.put("isCancelled", 0);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // insert returns -1 when it fails. In that case the error is logged and the screen still
        // goes up as it does after a success.
        if (db.insert("entry", null, values) == -1L)
            Log.e("Rou", "Error writing to the database!");
        db.close();
        // Goes up through getSupportParentActivityIntent, so the transactions screen receives this
        // account's extras.
        NavUtils.navigateUpTo(this, getSupportParentActivityIntent());
    }

    // Up goes back to the account's transactions, which need the account's extras
    @Override
    public Intent getSupportParentActivityIntent() {
        return FilterActivity.transactionsIntent(this);
    }

    // Called when the photo button is clicked: the camera writes into a new file of the images
    // folder that backup and restore use, handed out by MyFileContentProvider
    public void takePhoto(View view) {
        // The timestamp in the name gives each capture its own file in the app-private images
        // directory.
        photoFile = new File(getDir("images", MODE_PRIVATE), "ccsh_" + System.currentTimeMillis() + ".jpg");
        Uri photoUri = MyFileContentProvider.contentUri.buildUpon().path(photoFile.getAbsolutePath()).build();
        getContentResolver().insert(photoUri, new ContentValues());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Lets the camera app write to this URI without holding a permission of its own for it.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            // When no camera app exists nothing is started, and imagePath keeps its previous
            // value.
            Toast.makeText(this, "No camera app found.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves imagePath unchanged, so a photo taken earlier on this form is
        // still saved.
        if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
            imagePath = photoFile.getAbsolutePath();
            ((Button) findViewById(R.id.photoButton)).setText(getString(R.string.photo_taken, photoFile.getName()));
        }
    }
}
