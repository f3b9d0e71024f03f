/*
 * Shows one account's entries from the SQLite "entry" table as a list of rows, filtered by
 * criteria read from shared preferences, and lets the user mark, edit, delete, chart and email
 * them. onCreate reads the account from the launching intent, then loadCategories fills the
 * category lists and reloadEntries queries the entries and builds each row through addEntryRow.
 * Entries flagged isCalc split the list into payment groups: reloadEntries first collects every
 * amount and the positions of flagged entries, and the row builder then reads those to show
 * subtotals. Row actions write to the database and call reloadEntries(true), which rebuilds every
 * row, the summary and the email report text. A calculator dialog evaluates typed arithmetic with
 * ExpressionEvaluator.
 */
package cyralix.ccsh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import app.ledger.DatabaseHelper;
import app.ledger.ExpressionEvaluator;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class LayoutChangesActivity extends AppCompatActivity {

    /**
     * Each database action takes a database from this helper and closes it when done;
     * loadCategories replaces the helper with a new instance.
     */
    public DatabaseHelper dbHelper;
    /**
     * Kept between calls so that calculatorClicked builds and wires a new dialog only when none is
     * showing.
     */
    AppCompatDialog calculatorDialog;
    private SharedPreferences prefs;
    /**
     * Query window in days back from today; these values are only defaults, because reloadEntries
     * overwrites them from preferences. numberOfDaysTo of 0 means the window has no upper bound.
     */
    private int numberOfDays = 45, numberOfDaysTo = 0;
    private String descriptionFilter = "", notesFilter = "", amountFilter = "";
    private Boolean verifiedFilter = false;
    /**
     * '=' matches amounts within 0.001 of amountFilter; any other character is placed into the SQL
     * as the comparison operator.
     */
    private char compareFilter = '=';
    /**
     * -1 means no category restriction.
     */
    private int categoryFilter = -1;
    private ArrayList<String> categoryNames;   // items for spinner & list view
    /**
     * Index-aligned with categoryNames and categoryTotals: position i in all three refers to the
     * same category row, and lookups go through categoryIds.indexOf.
     */
    private ArrayList<Integer> categoryIds;
    /**
     * Sum of positive entry amounts per category for the current query, reset to zero in place on
     * every reload and handed to the pie chart.
     */
    private List<Double> categoryTotals = new ArrayList<>();
    /**
     * One amount per queried entry in cursor order (newest first), with cancelled entries stored
     * as 0, so index n is the entry with counter n.
     */
    private List<Double> amounts = new ArrayList<>();
    /**
     * Positions in amounts of entries flagged isCalc; each one starts a group that runs up to, but
     * not including, the next higher position.
     */
    private TreeSet<Integer> paymentIndices = new TreeSet<>();
    private ViewGroup transactionList;
    /**
     * Rebuilt by every reloadEntries call and sent as the email body by emailList.
     */
    private String reportText, accountName;
    /**
     * Held so that only one edit dialog can be open at a time.
     */
    private Dialog editDialog;
    private int accountId;
    /**
     * Set in onCreate and used as the context for the calculator dialog and toasts.
     */
    private Activity activity;

    /**
     * Inflates one row for the entry at cursor position counter and wires its calculator switch,
     * status box, delete, image and edit buttons. It relies on amounts and paymentIndices being
     * fully built for the current query, which reloadEntries does before creating any row.
     */
    private void addEntryRow(final int entryId, int date, final String description, String notes,
                             float amount, float tip, int status, final String imagePath,
                             int category, int counter, boolean isCalc, boolean isCancelled) {
        // Odd positions (even counters) get the first shade and even ones the second, so
        // neighbouring rows alternate colours.
        final int position = counter + 1;

        /* update transaction list view */
        final ViewGroup row = (ViewGroup) LayoutInflater.from(this).inflate(
                R.layout.expense_row, transactionList, false);

        // alternate row background colors
        if (position % 2 == 1)
            row.setBackgroundColor(0xFFFAFAA2);
        else row.setBackgroundColor(0xFFFAFAD2);
        ((Switch) row.findViewById(R.id.calcSwitch)).setChecked(isCalc);
        // Changing isCalc moves payment group boundaries, so after the update the whole list is
        // reloaded to recompute every subtotal.
        row.findViewById(R.id.calcSwitch).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                // Create a new map of values, where column names are the keys
                ContentValues values = new ContentValues();
                values.put("isCalc", ((Switch) v).isChecked());
                // Which row to update, based on the id
                String selection = "id=" + entryId;

                // The id is placed directly in the selection, so the argument array is empty.
                int count = db.update("entry", values, selection, new String[0]);
                System.out.println("Updated status of " + count + " rows with id=" + entryId + " to " + values);
                db.close();
                reloadEntries(true);
            }
        });
        // reloadEntries turns a null image column into an empty string, so an entry without an
        // image hides its button here.
        if (imagePath.isEmpty())
            row.findViewById(R.id.imageButton).setVisibility(View.GONE);

        // Stays empty for payment rows, which show the credit, debit and sub-total block instead
        // of a single running figure under the date.
        String subtotalTxt = "";
        // A payment row shows the group it starts; any other row shows the net sum from its own
        // position up to the next payment position. With amounts -20, 50, 30, -10, 5 and payments
        // at 0 and 3, row 0 shows credit 80, debit -20, sub-total 60; row 1 shows 80; row 3 shows
        // -5.
        if (paymentIndices.contains(counter)) {
            showSubtotal(counter, row);
        } else {
            subtotalTxt = subtotalText(counter);
        }
        // The tip is appended only when positive; a tip of 2.5 yields "(tip=2.50)" after the
        // description.
        String entry = description + (tip > 0 ? " (tip=" + String.format(Locale.US, "%.2f", tip) + ")" : "");
        // Cancelled entries stay visible in red; their amount counts as 0 in the subtotals because
        // amounts stores 0 for them.
        if (isCancelled)
            entry = "<font color=\"red\">" + entry + " CANCELLED!" + "</font>";


        ((TextView) row.findViewById(R.id.calcEntryTextView)).setText(
                Html.fromHtml(entry + (notes.isEmpty() ? "" : "<br>Notes: " + notes)));
        // Blue text marks entries that carry notes.
        if (!notes.isEmpty())
            ((TextView) row.findViewById(R.id.calcEntryTextView)).setTextColor(Color.BLUE);
        // Negative amounts are shown in magenta.
        if (amount < 0)
            ((TextView) row.findViewById(R.id.calcAmountTextView)).setTextColor(Color.MAGENTA);

        ((TextView) row.findViewById(R.id.calcAmountTextView)).setText(String.format(Locale.US, "%.2f", amount));
        // Line one is the date as M/D/YYYY; line two is the running subtotal, or empty for a
        // payment row.
        String dateText = LayoutChangesActivity.formatDate(date, true) + "\n" + subtotalTxt;
        ((TextView) row.findViewById(R.id.calcDateTextView)).setText(dateText);
        // The click listener is cleared before the stored status is applied, and the saving
        // listener is attached further down.
        row.findViewById(R.id.calcStatusCheckBox).setOnClickListener(null);
        ((CheckBox) row.findViewById(R.id.calcStatusCheckBox)).setChecked(status == 1);
        row.findViewById(R.id.calcStatusCheckBox).invalidate();
        row.findViewById(R.id.calcStatusCheckBox).refreshDrawableState();

        /* add delete button on every row */
        row.findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The row is removed only after the user confirms in this dialog; choosing no
                // leaves it and the database untouched.
                new AlertDialog.Builder(v.getContext())
                        .setTitle("Delete Confirmation")
                        .setMessage("Are you sure you want to delete the transaction below?\n" + description)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // continue with delete
                                transactionList.removeView(row);

                                // The row view is already removed at this point; the database row
                                // is deleted by id next.
                                SQLiteDatabase db = dbHelper.getReadableDatabase();

                                // Define 'where' part of query.
                                String selection = "id=" + entryId;
                                // Specify arguments in placeholder order.
                                String[] selectionArgs = {};
                                // Issue SQL statement.
                                int deletedRows = db.delete("entry", selection, selectionArgs);
                                System.out.println("Deleted " + deletedRows + " rows.");
                                db.close();

                                // Shows the empty-list placeholder at once if that was the last
                                // row; reloadEntries sets it again afterwards.
                                if (transactionList.getChildCount() == 0)
                                    findViewById(android.R.id.empty).setVisibility(View.VISIBLE);

                                // Rows are rebuilt, so the subtotals of the deleted entry's group
                                // drop its amount.
                                reloadEntries(true);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .show();
            }
        });

        // Update entries with corresponding account values
        row.findViewById(R.id.calcStatusCheckBox).setOnClickListener(new View.OnClickListener() {
            // Saves the verified status without reloading, since status does not affect amounts or
            // subtotals, only the status filter on the next query.
            @Override
            public void onClick(View v) {
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                // Create a new map of values, where column names are the keys
                ContentValues values = new ContentValues();
                values.put("status", ((CheckBox) row.findViewById(R.id.calcStatusCheckBox)).isChecked());
                // Writing the current accountId ties an entry that was matched by account name to
                // this account's id as well.
                values.put("accountId", accountId); // save accountId too

                // Which row to update, based on the id
                String selection = "id=" + entryId;

                int count = db.update("entry", values, selection, new String[0]);
                System.out.println("Updated status of " + count + " rows with id=" + entryId + " to " + values);
                db.close();
            }
        });

        /* add "show image" for image button of the row */
        row.findViewById(R.id.imageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Nothing happens if the file is gone or cannot be decoded.
                File imgFile = new File(imagePath);
                if (imgFile.exists()) {
                    System.out.println("Image exists: " + imagePath);
                    imgFile.setReadable(true, false);
                    // Large images are decoded at half size to limit memory, see
                    // decodeScaledBitmap.
                    Bitmap bitmap = decodeScaledBitmap(imgFile.getAbsolutePath());
                    if (bitmap != null) {
                        // rotate if necessary
                        try {
                            ExifInterface exif = new ExifInterface(imagePath);
                            // Photos may be stored sideways with an EXIF orientation tag; this
                            // reads it, defaulting to normal.
                            final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_NORMAL);
                            System.out.println("Orientation: " + orientation);
                            Matrix matrix = new Matrix();
                            // Only 90, 180 and 270 degree tags rotate; any other tag leaves the
                            // matrix as identity and the image as decoded.
                            switch (orientation) {
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    matrix.postRotate(90);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    matrix.postRotate(180);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    matrix.postRotate(270);
                                    break;
                            }
                            // Builds a rotated copy; if reading EXIF throws, the catch below
                            // leaves the unrotated bitmap to be shown.
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                                    matrix, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The image fills the shared large view, which imageClicked or the back
                        // button hides again.
                        ImageView imgView = findViewById(R.id.largeImageView);
                        imgView.setImageBitmap(bitmap);
                        imgView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        /* add "edit" for edit button of the row */
        row.findViewById(R.id.editButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Ignores the click while an edit dialog is already open, so two dialogs never
                // edit at once.
                if (editDialog != null && editDialog.isShowing())
                    return;
                editDialog = new Dialog(v.getContext());
                editDialog.setContentView(R.layout.row_detail_layout);
                editDialog.setTitle("View/Update Transaction");

                // this will show date in readable format
                ((TextView) editDialog.findViewById(R.id.calcDateTextView)).setText(LayoutChangesActivity.formatDate(date, true));

                // The text date is filled but hidden; the date picker below is what the user
                // edits.
                editDialog.findViewById(R.id.calcDateTextView).setVisibility(View.GONE);
                final DatePicker picker = editDialog.findViewById(R.id.datePicker);
                picker.setSpinnersShown(true);
                picker.setCalendarViewShown(false);
                // Splits the yyyymmdd key: year is the value divided by 10000, month the next two
                // digits, day the last two.
                int year = date / 10000;
                int month = (date - year * 10000) / 100;
                int day = date - year * 10000 - month * 100;
                // DatePicker months start at 0, so the stored 1-based month is reduced by one.
                picker.init(year, month - 1, day, null);

                final EditText description_editText = editDialog.findViewById(R.id.description_editText);
                description_editText.setText(description);
                final EditText notes_editText = editDialog.findViewById(R.id.notes_editText);
                notes_editText.setText(notes);
                final EditText amount_editText = editDialog.findViewById(R.id.amount_editText);
                amount_editText.setText(String.format(Locale.US, "%.2f", amount));
                final EditText tip_editText = editDialog.findViewById(R.id.tip_editText);
                tip_editText.setText(String.format(Locale.US, "%.2f", tip));
                final Button updateBtn = editDialog.findViewById(R.id.updateButton);
                Button cancelBtn = editDialog.findViewById(R.id.cancelButton);
                final CheckBox cancelled = editDialog.findViewById(R.id.cancelledCheckBox);
                cancelled.setChecked(isCancelled);

                final Spinner category_spinner = editDialog.findViewById(R.id.category_spinner);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(LayoutChangesActivity.this,
                        android.R.layout.simple_spinner_item, categoryNames);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                category_spinner.setAdapter(adapter);
                // The spinner uses categoryNames, so the entry's category id is converted to its
                // list position through categoryIds.
                category_spinner.setSelection(categoryIds.indexOf(category));

                editDialog.show();

                // On update the form is validated, the entry row is overwritten by id, and the
                // list is rebuilt before the dialog closes.
                updateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // save changes into the database and update the view
                        String description = description_editText.getText().toString().trim();
                        String notes = notes_editText.getText().toString().trim();
                        float amount = 0, tip = 0;
                        int selectedCategory = category;
                        try {
                            // The amount field accepts an arithmetic expression, such as 12+3.5
                            // giving 15.5; an invalid one shows a toast and saves nothing.
                            amount = (float) ExpressionEvaluator.evaluate(amount_editText.getText().toString());
                            System.out.println(amount);
                        } catch (Exception ex) {
                            Log.e("UpdateTransaction", "Exception thrown: " + ex.toString());
                            Toast.makeText(activity, "Invalid amount!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        try {
                            // An unreadable tip is only logged, so the entry is saved with a tip
                            // of 0.
                            tip = Float.parseFloat(tip_editText.getText().toString());
                        } catch (Exception ex) {
                            Log.e("UpdateTransaction", "Exception thrown: " + ex.toString());
                        }
                        try {
                            Spinner spinner = editDialog.findViewById(R.id.category_spinner);
                            // If the spinner position cannot be mapped, the entry keeps its
                            // previous category.
                            selectedCategory = categoryIds.get(spinner.getSelectedItemPosition());
                        } catch (Exception ex) {
                            Log.e("UpdateTransaction", "Exception thrown: " + ex.toString());
                        }
                        // Checked after the amount, so an invalid amount is reported first.
                        if (description.isEmpty()) {
                            Toast.makeText(LayoutChangesActivity.this, "Description cannot be empty!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Rebuilds the yyyymmdd key, adding one to the picker's 0-based month.
                        int date = picker.getYear() * 10000 + (picker.getMonth() + 1) * 100 + picker.getDayOfMonth(); // this is month 1..12
                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                        // Create a new map of values, where column names are the keys
                        ContentValues values = new ContentValues();
                        values.put("description", description);
                        values.put("notes", notes);
                        values.put("amount", amount);
                        values.put("tip", tip);
                        values.put("category", selectedCategory);
                        values.put("date", date);
                        values.put("accountId", accountId); // save accountId too
                        // Stored as 1 or 0; reloadEntries treats any value above 0 as cancelled.
                        values.put("isCancelled", cancelled.isChecked() ? 1 : 0);

                        // Which row to update, based on the id
                        String selection = "id=" + entryId;

                        int count = db.update("entry", values, selection, new String[0]);
                        System.out.println("Updated " + count + " transactions with id=" + entryId + " to " + values);
                        db.close();
                        // Reload runs before dismiss so that this row and every subtotal reflect
                        // the saved values.
                        reloadEntries(true);
                        editDialog.dismiss();
                    }

                });

                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editDialog.dismiss();
                    }

                });
            }
        });

        // Each row is inserted at the top, so with cursor order newest first the finished list
        // shows the oldest entry at the top and the newest at the bottom.
        transactionList.addView(row, 0);
        transactionList.invalidate();

    }

    /**
     * Returns, as text with two decimals, the net sum of amounts from start up to the next payment
     * position or the end of the list. Positive and negative parts are summed separately and then
     * combined.
     */
    private String subtotalText(final int start) {
        float subTotal = 0;
        float subTotalNeg = 0;
        // higher gives the first payment position strictly after start, which ends the range; null
        // means the range runs to the last entry.
        Integer element = paymentIndices.higher(start);
        int end = element == null ? amounts.size() : element;
        Log.i("Rou", "Subtotal " + start + " to " + (end - 1));
        for (int i = start; i < end; i++) {
            // The running sums stay float.
            subTotal += amounts.get(i) > 0.0 ? amounts.get(i) : 0.0;
            subTotalNeg += amounts.get(i) < 0.0 ? amounts.get(i) : 0.0;
        }
        // The debit sum is negative, so adding it gives the net figure.
        subTotal = subTotal + subTotalNeg;
        return String.format(Locale.US, "%.2f", subTotal);
    }

    /**
     * Same range as subtotalText, but fills the row's subtotal view with credit, debit and net
     * lines and shows the splitter that marks the start of a payment group.
     */
    private void showSubtotal(final int start, final ViewGroup row) {
        float subTotal = 0;
        float subTotalNeg = 0;
        Integer element = paymentIndices.higher(start);
        int end = element == null ? amounts.size() : element;
        Log.i("Rou", "Subtotal " + start + " to " + (end - 1));
        for (int i = start; i < end; i++) {
            subTotal += amounts.get(i) > 0.0 ? amounts.get(i) : 0.0;
            subTotalNeg += amounts.get(i) < 0.0 ? amounts.get(i) : 0.0;
        }
        String subTotalTxt = "<font color=\"#009900\">Credit: " + String.format(Locale.US, "%.2f", subTotal) +
                "</font>" +
                "<br>" + "<font color=\"#FF00FF\">Debit: " + String.format(Locale.US, "%.2f", subTotalNeg) +
                "</font>" +
                "<br><b><font color=\"black\">Sub-total: " + String.format(Locale.US, "%.2f", subTotal + subTotalNeg) +
                "</font></b>";
        ((TextView) row.findViewById(R.id.calcSubtotalTextView)).setText(Html.fromHtml(subTotalTxt));
        row.findViewById(R.id.calcSubtotalTextView).setVisibility(View.VISIBLE);
        row.findViewById(R.id.calcPaymentSplitterView).setVisibility(View.VISIBLE);
    }

    /**
     * Returns the decoded image, halved in each dimension when it exceeds 4,200,000 pixels, or
     * null when decoding fails. A bounds-only pass reads the size first without allocating pixels.
     */
    private Bitmap decodeScaledBitmap(String imagePath) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            BitmapFactory.decodeFile(imagePath, options);
            System.out.println("orig-width: " + options.outWidth + ", orig-height: " + options.outHeight);
            // downsample large images
            if ((options.outWidth * options.outHeight) > 4200000) {
                options.inJustDecodeBounds = false;
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeFile(imagePath, options);
            } else {
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                bitmap = BitmapFactory.decodeFile(imagePath, options);
            }
            // After the second decode the out fields hold the decoded size, not the original.
            System.out.println("final-width: " + options.outWidth + ", final-height: " + options.outHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Turns a yyyymmdd integer into M/D, or M/D/YYYY when addYear is true, with no leading zeros
     * on month or day.
     */
    public static String formatDate(int date, boolean addYear) {
        int year = date / 10000;
        int month = (date - year * 10000) / 100;
        int day = date - year * 10000 - month * 100;
        String formattedDate = month + "/" + day;
        if (addYear)
            formattedDate += "/" + year;
        return formattedDate;
    }

    /**
     * Opens the calculator dialog if none is showing and wires it once, then evaluates the current
     * input on every call. The text watcher calls this method again on each edit; with the dialog
     * showing, setup is skipped and only the result is refreshed.
     */
    public void calculatorClicked(final View view) {
        boolean newStart = false;
        if (calculatorDialog == null || !calculatorDialog.isShowing()) {
            newStart = true;
            calculatorDialog = new AppCompatDialog(activity);
            calculatorDialog.setContentView(R.layout.calculator);
            calculatorDialog.setTitle("Calculator");
            // The dialog cannot be dismissed by back or outside touches; only the accept button
            // closes it.
            calculatorDialog.setCancelable(false);
            ((TextView) calculatorDialog.findViewById(R.id.calculatorTitleTextView)).setGravity(Gravity.CENTER);
            calculatorDialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
            calculatorDialog.show();
        }
        final EditText input = calculatorDialog.findViewById(R.id.calculatorEditText);
        if (newStart) {
            Button clearButton = calculatorDialog.findViewById(R.id.clearButton);
            Button acceptButton = calculatorDialog.findViewById(R.id.cancelButton);
            clearButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    input.setText("");
                }
            });
            acceptButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Passes the input to UiHelper.acceptResult before closing the dialog.
                    UiHelper.acceptResult(input);
                    calculatorDialog.dismiss();
                }
            });

            // Set the InputFilter
            InputFilter filter = new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
                    // Deletions arrive as an empty source and are allowed through.
                    if (source.equals("")) { // for backspace
                        return source;
                    }
                    // Only digits, parentheses, minus, plus, star, slash and dot are allowed; a
                    // typed or pasted chunk with any other character, such as "12a", is dropped
                    // entirely.
                    if (source.toString().matches("[0-9()\\-+*/.]+")) {
                        return source;
                    }
                    return "";
                }
            };
            input.setFilters(new InputFilter[]{filter});
            input.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    calculatorClicked(view);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }
        try {
            // The result is shown to three decimals; any parse or evaluation error shows a red Err
            // instead.
            double result = ExpressionEvaluator.evaluate(input.getText().toString());
            ((TextView) calculatorDialog.findViewById(R.id.resultTextView)).setText(
                    String.format(Locale.US, "%.3f", result));
        } catch (Throwable ex) {
            Log.e("Rou: Convert numbers", "Exception thrown: " + ex.toString());
            ((TextView) calculatorDialog.findViewById(R.id.resultTextView)).setText(
                    Html.fromHtml("<font color='Red'>Err</font>")
            );
        }
    }

    /**
     * Evaluates the calculator field in the activity layout and shows the result with two
     * decimals, or 0.00 when the expression cannot be evaluated.
     */
    public void calculatorUsed(View view) {
        float result = 0;
        try {
            result = (float) ExpressionEvaluator.evaluate(((EditText) findViewById(R.id.calculatorEditText)).getText().toString());
            System.out.println(result);
        } catch (Exception ex) {
            Log.e("Convert numbers", "Exception thrown: " + ex.toString());
        }
        ((TextView) findViewById(R.id.resultTextView)).setText(String.format(Locale.US, "%.2f", result));
    }

    /**
     * Asks for an address, prefilled from preferences, and hands reportText to an email app
     * through a share chooser. The report is whatever the last reloadEntries call built.
     */
    public void emailList(View view) {
        final Dialog dialog = new AppCompatDialog(this);
        dialog.setContentView(R.layout.email_layout);
        dialog.setTitle("Email Transactions Report");
        final EditText emailText = dialog.findViewById(R.id.emailEditText);
        final Button sendBtn = dialog.findViewById(R.id.sendButton);
        final Button cancelBtn = dialog.findViewById(R.id.cancelButton);
        emailText.setText(prefs.getString("email_address", ""));

        dialog.show();

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailAddress = emailText.getText().toString().toLowerCase();
                // The only check is that the address contains an at sign and a dot.
                if (!emailAddress.contains("@") || !emailAddress.contains(".")) {
                    Toast.makeText(LayoutChangesActivity.this, "Invalid email!", Toast.LENGTH_SHORT).show();
                    return;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("email_address", emailAddress);
                // commit writes the preference synchronously before the email intent is started.
                editor.commit();

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Expense Master Report");
                intent.putExtra(Intent.EXTRA_TEXT, reportText);
                Log.d("SendEmail", reportText);
                try {
                    // A chooser lets the user pick a mail app; if no app can take the intent, a
                    // toast is shown instead.
                    startActivity(Intent.createChooser(intent, "Sending email..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(LayoutChangesActivity.this,
                            "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Clicking the enlarged image hides it.
     */
    public void imageClicked(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Back first closes an open enlarged image; only when none is visible does it leave the
     * screen.
     */
    @Override
    public void onBackPressed() {
        ImageView largeImage = findViewById(R.id.largeImageView);
        if (largeImage.getVisibility() == View.VISIBLE) {
            largeImage.setVisibility(View.GONE);
        } else
            super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        System.out.println("onConfigurationChanged");
    }

    /**
     * Reads the account name and id from the launching intent, sets up preferences and the
     * database helper, then loads categories before entries. reloadEntries needs both the
     * preferences and the category lists to be ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculator_list_frame);
        activity = this;
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        /* setup the action bar */
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, android.R.color.black)));

        transactionList = findViewById(R.id.transactionList);
        prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        dbHelper = new DatabaseHelper(this);

        accountName = getIntent().getStringExtra("ACCOUNT");
        // A missing ACCOUNTID extra yields 0.
        accountId = getIntent().getIntExtra("ACCOUNTID", 0);
        if (accountName == null || accountName.isEmpty())
            finish();
        setTitle(accountName + " " + getString(R.string.txn));

        loadCategories();
        reloadEntries(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.transaction_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /* process clicks on menu items */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.enter:
                // The empty placeholder is hidden before opening the add screen.
                findViewById(android.R.id.empty).setVisibility(View.GONE); // hide empty text now
                intent = new Intent(this, AddExpenseActivity.class);
                // Both the account name and id are passed on, matching the entry query, which
                // accepts either one.
                intent.putExtra("ACCOUNT", accountName);
                intent.putExtra("ACCOUNTID", accountId); // save accountId too
                startActivity(intent);
                return true;
            case R.id.filter:
                intent = new Intent(this, FilterActivity.class);
                intent.putExtra("ACCOUNT", accountName);
                intent.putExtra("ACCOUNTID", accountId); // save accountId too
                startActivity(intent);
                return true;
            case android.R.id.home:
                // Up navigation goes to the accounts screen.
                NavUtils.navigateUpTo(this, new Intent(this, AccountsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing with no rows; otherwise passes the per-entry amounts and category names to the
     * chart screen through its static fields.
     */
    public void showChartClicked(final View view) {
        if (transactionList.getChildCount() == 0)
            return;
        // The current list object is handed over; a later reload assigns a new list to amounts and
        // leaves this one as it was.
        ChartActivity.amounts = amounts;
        ChartActivity.labels = categoryNames;
        ChartActivity.showPieChart = false;
        startActivity(new Intent(this, ChartActivity.class));
    }

    /**
     * Same as the bar chart, but passes the per-category positive totals for a pie chart.
     */
    public void showPieChartClicked(final View view) {
        if (transactionList.getChildCount() == 0)
            return;
        ChartActivity.amounts = categoryTotals;
        ChartActivity.labels = categoryNames;
        ChartActivity.showPieChart = true;
        startActivity(new Intent(this, ChartActivity.class));
    }

    /**
     * Toggles the inline calculator panel and its button label; hiding it also closes the
     * keyboard, and showing it evaluates the current input.
     */
    public void updateTable(View view) {
        LinearLayout linearLayout = findViewById(R.id.linearLayout);
        if (linearLayout.getVisibility() == View.VISIBLE) {
            linearLayout.setVisibility(View.GONE);
            ((Button) view).setText("Show Calculator");
            View mainView = findViewById(R.id.calculatorEditText);
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
            ((Button) view).setText("Hide Calculator");
            calculatorUsed(null);
        }
    }

    /**
     * Re-reads filters from preferences, queries the matching entries newest first, and rebuilds
     * amounts, payment positions, category totals, the summary line and the email report. With
     * reloadRows true every row is removed and built again; with false only the totals and report
     * change.
     */
    protected void reloadEntries(boolean reloadRows) {
        if (reloadRows)
            transactionList.removeAllViews();
        // Each key falls back to the field's current value, so a missing preference keeps the last
        // setting.
        numberOfDays = prefs.getInt("number_of_days", numberOfDays);
        numberOfDaysTo = prefs.getInt("number_of_days_to", numberOfDaysTo);
        descriptionFilter = prefs.getString("description_filter", descriptionFilter);
        notesFilter = prefs.getString("notes_filter", notesFilter);
        // Only the first character of the stored comparison is used as the operator.
        compareFilter = prefs.getString("compare_filter", compareFilter + "").charAt(0);
        amountFilter = prefs.getString("amount_filter", amountFilter);
        verifiedFilter = prefs.getBoolean("verified_filter", verifiedFilter);
        categoryFilter = prefs.getInt("category_filter", categoryFilter);
        System.out.println(numberOfDays + " " + descriptionFilter + " " + compareFilter + " " + amountFilter + " " + verifiedFilter);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {"*"};

        // Window bounds: with numberOfDays 45 and numberOfDaysTo 7, entries from 45 days ago
        // through 7 days ago are shown; with numberOfDaysTo 0 there is no upper bound.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -numberOfDays);
        long dateFrom = UiHelper.toDateKey(c);
        c = Calendar.getInstance();
        c.add(Calendar.DATE, -numberOfDaysTo);
        long dateTo = UiHelper.toDateKey(c);
        boolean filterUsed = false;
        List<String> whereArgs = new ArrayList<>();
        String whereClause = "date >= " + dateFrom + (numberOfDaysTo == 0 ? "" : (" AND date <= " + dateTo));

        // only if they either have the account name (old way) or the account id (new way)
        whereClause =  whereClause + " AND (account=? OR accountId=" + accountId + ")";
        // The account name is bound as the first argument, matching the first placeholder in the
        // clause.
        whereArgs.add(String.valueOf(accountName));
        // The description filter is a substring match against either the description or the notes.
        if (!descriptionFilter.isEmpty()) {
            whereClause += " AND (description LIKE ? OR notes LIKE ?)";
            whereArgs.add("%" + descriptionFilter + "%");
            whereArgs.add("%" + descriptionFilter + "%");
            filterUsed = true;
        }
        if (!notesFilter.isEmpty()) {
            whereClause += " AND notes LIKE ?";
            whereArgs.add("%" + notesFilter + "%");
            filterUsed = true;
        }
        if (!amountFilter.isEmpty()) {
            // Equality uses a small band around the value, so a filter of 12.5 matches amounts
            // above 12.499 and below 12.501.
            if (compareFilter == '=') {
                whereClause += " AND amount>" + (Float.parseFloat(amountFilter) - 0.001) + " AND amount<"
                        + (Float.parseFloat(amountFilter) + 0.001);
            } else {
                // Other comparisons put the operator character straight into the SQL and bind the
                // amount as an argument.
                whereClause += " AND amount" + compareFilter + "?";
                whereArgs.add(amountFilter);
            }
            filterUsed = true;
        }
        // When set, only entries whose status is 0, that is unchecked, are listed.
        if (verifiedFilter) {
            whereClause += " AND status=0";
            filterUsed = true;
        }
        if (categoryFilter != -1) {
            whereClause += " AND category=" + categoryFilter;
            filterUsed = true;
        }

        // Newest first, ties by description descending and case-insensitive; this order fixes each
        // entry's counter, amounts index and subtotal groups.
        Cursor entriesCursor = db.query("entry", projection, whereClause, whereArgs.toArray(new String[0]),
                null, null, "date DESC, description COLLATE NOCASE DESC");
        if (filterUsed)
            findViewById(R.id.textFilter).setVisibility(View.VISIBLE);
        else findViewById(R.id.textFilter).setVisibility(View.GONE);

        System.out.println("entry table has " + entriesCursor.getCount() + " records.");
        int id, date, status, categoryId, position;
        String description, notes, imagePath;
        float amount, tip;

        reportText = "Your credit card or bank statement report:\n\n";
        reportText += "Account: " + accountName + "\n\n";
        reportText += "Date    Description    Amount    Tip    Category    Notes    (Status)\n";
        reportText += "---------------------------------------------------------------------\n";
        // Totals are reset in place so they stay aligned with the category lists.
        for (int i = 0; i < categoryTotals.size(); i++)
            categoryTotals.set(i, 0.0);
        /* compute payment groupings first */
        amounts = new ArrayList<>();
        paymentIndices = new TreeSet<>();
        // First pass over the cursor: only amounts and payment positions are collected, because a
        // row's subtotal needs entries that come after it in the cursor.
        if (entriesCursor.moveToFirst()) {
            boolean isCalc;
            int counter = 0;    // counter for rows entered
            do {
                description = entriesCursor.getString(entriesCursor.getColumnIndex("description"));
                amount = entriesCursor.getFloat(entriesCursor.getColumnIndex("amount"));
                isCalc = entriesCursor.getInt(entriesCursor.getColumnIndex("isCalc")) > 0;
                boolean isCancelled = entriesCursor.getInt(entriesCursor.getColumnIndex("isCancelled")) > 0;
                // Cancelled entries are stored as 0, which removes them from every subtotal.
                amounts.add(isCancelled ? 0.0 : amount);
                if (isCalc) {
                    paymentIndices.add(counter);
                    Log.i("Rou", "Payment counter " + counter);
                }
                counter++;
            } while (entriesCursor.moveToNext());
        }

        // Second pass: builds the report lines and rows and accumulates the totals.
        float total = 0;
        int counter = 0;
        if (entriesCursor.moveToFirst()) {
            do {
                id = entriesCursor.getInt(entriesCursor.getColumnIndex("id"));
                date = entriesCursor.getInt(entriesCursor.getColumnIndex("date"));
                description = entriesCursor.getString(entriesCursor.getColumnIndex("description"));
                notes = entriesCursor.getString(entriesCursor.getColumnIndex("notes"));
                notes = (notes == null ? "" : notes);
                amount = entriesCursor.getFloat(entriesCursor.getColumnIndex("amount"));
                tip = entriesCursor.getFloat(entriesCursor.getColumnIndex("tip"));
                status = entriesCursor.getInt(entriesCursor.getColumnIndex("status"));
                imagePath = entriesCursor.getString(entriesCursor.getColumnIndex("image"));
                imagePath = (imagePath == null ? "" : imagePath);
                categoryId = entriesCursor.getInt(entriesCursor.getColumnIndex("category"));
                boolean isCalc = entriesCursor.getInt(entriesCursor.getColumnIndex("isCalc")) > 0;
                boolean isCancelled = entriesCursor.getInt(entriesCursor.getColumnIndex("isCancelled")) > 0;

                // The summary total adds the raw amount, including cancelled entries.
                total += amount;
                counter++;  // rows processed so far

                // The category name is found through its id's position, so the entry's category id
                // is expected to be present in categoryIds.
                reportText += LayoutChangesActivity.formatDate(date, true) + " " + description + " " +
                        String.format(Locale.US, "%.2f", amount) + " " +
                        String.format(Locale.US, "%.2f", tip) + " " +
                        categoryNames.get(categoryIds.indexOf(categoryId)) + " " +
                        (notes.isEmpty() ? "N/A" : notes) + " " + (status == 1 ? "(Verified)" : "(Unverified)") + "\n";

                // position equals this entry's index in amounts and in the payment positions.
                position = counter - 1;
                if (reloadRows)
                    addEntryRow(id, date, description, notes, amount, tip, status, imagePath, categoryId,
                            position, isCalc, isCancelled);
                // Only positive amounts are added to the per-category totals.
                if (amount > 0)
                    categoryTotals.set(categoryIds.indexOf(categoryId),
                            categoryTotals.get(categoryIds.indexOf(categoryId)) + amount);
            } while (entriesCursor.moveToNext());
        }
        entriesCursor.close();
        db.close();

        // The placeholder is shown only when no row is in the list.
        if (transactionList.getChildCount() > 0)
            findViewById(android.R.id.empty).setVisibility(View.GONE);
        else findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.calcSummaryTotalTextView)).setTextColor(Color.BLUE);
        // The count and total cover every entry the query returned, whether or not rows were
        // rebuilt.
        String summaryTotalTxt = counter + " transaction(s), total = "
                + "<font color=\"red\"><b>" + String.format(Locale.US, "%.2f", total) +
                "</b></font>";
        ((TextView) findViewById(R.id.calcSummaryTotalTextView)).setText(Html.fromHtml(summaryTotalTxt));
        reportText += "\n" + "\n" + counter + " transactions, total amount = "
                + String.format(Locale.US, "%.2f", total) + "\n";
        if (reloadRows)
            transactionList.refreshDrawableState();
    }

    /**
     * Reads every category sorted by name, case-insensitively, into new name and id lists. A zero
     * is appended to categoryTotals for each one so the three lists share indices.
     */
    protected void loadCategories() {
        dbHelper = new DatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {"*"};

        // The "1=1" selection matches every row.
        Cursor c = db.query("categories", projection, "1=1", new String[0],
                null, null, "category COLLATE NOCASE ASC");
        System.out.println("categories table has " + c.getCount() + " records.");
        categoryNames = new ArrayList<>();
        categoryIds = new ArrayList<>();

        String category;
        int id;
        if (c.moveToFirst()) {
            do {
                id = c.getInt(c.getColumnIndex("id"));
                category = c.getString(c.getColumnIndex("category"));
                categoryNames.add(category);
                categoryIds.add(id);
                categoryTotals.add(0.0);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
    }

}
