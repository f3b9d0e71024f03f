/*
 * Lists the accounts stored in the SQLite "accounts" table and lets the user add, rename, delete,
 * export and print them, and back up or restore the database with its images. addAccountRow
 * inflates and wires each row; adds and edits are written to the database and the list is rebuilt
 * by loadAccounts. Backup and restore first need storage permission and, from Android Q on, a
 * folder chosen in the document tree picker, whose URI is kept in shared preferences. The action
 * that triggered a request waits in a static field, and runPendingAction replays it when the grant
 * or folder arrives.
 */
package cyralix.ccsh;

import app.ledger.DatabaseHelper;
import app.ledger.StoragePaths;
import fileio.FileUtils;
import filesearch.FileFinder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

public class AccountsActivity extends AppCompatActivity {
    /**
     * Set to this in onCreate; dialogs, toasts and the static backup and restore helpers use it as
     * their context, and AccountMenuClickListener reads it for its popup.
     */
    Activity activity;
    /**
     * Static so the static backup and restore code can reach it; confirmRestore replaces it with a
     * helper opened on the restored file, and later queries use that one.
     */
    private static DatabaseHelper dbHelper;
    ViewGroup listContainer;
    /**
     * Created once by initStorage and shared by all instances; the only key used here is
     * "treeUri", the folder chosen for backup, restore and export on Android Q and later.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    /**
     * pendingFolderAction is replayed after the folder picker returns and pendingPermissionAction
     * after a permission result; runPendingAction acts only on "backupToSD" and "restoreFromSD".
     * pendingPermissionAction starts as null, which TextUtils.isEmpty treats like an empty string.
     */
    static String pendingFolderAction = "", pendingPermissionAction;
    /**
     * internalDir is the app's private "images" directory, where restore stages the database and
     * where backup looks for ccsh_ files on Android Q and later; externalDir is the external
     * storage root, used only in the broadcast after a backup.
     */
    static File internalDir, externalDir;

    // Rebuilds the account list; called on create and after adding, editing or restoring accounts
    protected void loadAccounts() {
        // Load accounts
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Reads every row ("1=1" with no arguments) ordered by name descending, ignoring case.
        // Because addAccountRow inserts each row at index 0, the screen reads ascending: names
        // "b", "A", "c" come back as c, b, A, and after three top insertions the list shows A, b,
        // c.
        Cursor accountsCursor = db.query("accounts", new String[] { "*" }, "1=1", new String[] {},
                null, null, "account COLLATE NOCASE DESC");
        System.out.println("accounts table has " + accountsCursor.getCount() + " records.");
        // Cleared first so a reload after an add, edit or restore does not leave the old rows
        // beside the new ones.
        listContainer.removeAllViews();
        int rowCount = 0;
        // moveToFirst is false on an empty table, so the loop body is skipped and the empty view
        // is shown below.
        if(accountsCursor.moveToFirst()) do {
            final int id = accountsCursor.getInt(accountsCursor.getColumnIndex("id"));
            final String name = accountsCursor.getString(accountsCursor.getColumnIndex("account"));
            final int institution = accountsCursor.getInt(accountsCursor.getColumnIndex("institution"));

            // Add an account to list.
            rowCount++;
            // rowCount % 2 gives 1, 0, 1, … in query order, so neighbouring rows get different
            // backgrounds in addAccountRow.
            addAccountRow(id, name, institution, rowCount % 2);
        } while(accountsCursor.moveToNext()); // Move to next record.
        accountsCursor.close();
        // Each method here opens its own database through dbHelper and closes it when done; no
        // handle is kept between calls.
        db.close();
        // The android.R.id.empty view is shown exactly when no row was added.
        if (listContainer.getChildCount() > 0) findViewById(android.R.id.empty).setVisibility(View.GONE);
        else findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
    }

    /**
     * Builds one row and puts it at the top of listContainer. type only selects the background;
     * institution indexes the logo array and is passed on to the edit dialog. The listeners
     * capture id, name and institution as they were at this load, which is why an edit rebuilds
     * the whole list.
     */
    private void addAccountRow(final int id, final String name, final int institution, final int type) {
        // Inflated with attachToRoot false so the row gets the container's layout parameters but
        // is added only by the addView call at the end.
        final ViewGroup row = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.row_item, listContainer, false);
        if(type == 1) row.setBackgroundColor(0xFFFFD700);
        else row.setBackgroundColor(0xFFFAFAD2);

        // Update title.
        final TextView nameView = row.findViewById(R.id.row_item_title);
        nameView.setText(name);

        // Handle click on delete button
        final View deleteButton = row.findViewById(R.id.delete_button);
        // Shows the same confirmation dialog as the overflow menu's delete item.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteAccountDialog(v, row, id, name);
            }
        });

        final ImageButton btnMenu = row.findViewById(R.id.overflow_button);

        // Handle clicking the menu button.
        // If delete in the overflow menu is clicked, the same dialog as the normal delete button is shown.
        final AccountMenuClickListener acctMenuClickListener = new AccountMenuClickListener(this, btnMenu, row,
                id, name, nameView, institution);

        // One listener per row; it carries this row's values so the popup's items act on this
        // account.
        btnMenu.setOnClickListener(acctMenuClickListener);

        // Tapping the name, like tapping the logo below, opens LayoutChangesActivity with the name
        // as "ACCOUNT" and the id as "ACCOUNTID".
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), LayoutChangesActivity.class); //launch transactions activity for this account
                i.putExtra("ACCOUNT", name);
                i.putExtra("ACCOUNTID", id);
                startActivity(i);
            }
        });

        nameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so the regular click that opens the
                // transactions screen does not also fire.
                showEditAccountDialog(nameView, row, id, institution, listContainer);
                return true;
            }
        });

        ImageView actProfileImage = row.findViewById(R.id.account_logo);
        // The order matches setupInstitutionSpinner, whose selected position is what gets stored
        // as institution: index 0 is the placeholder entry and uses the anonymous image, 1 is
        // Visa, and so on up to 13 for Amazon. Both lists have to keep the same order and the same
        // length of 14.
        int[] accountProfilePics = {
                R.drawable.account_images_anonymous, R.drawable.account_images_visa, R.drawable.account_images_mastercard,
                R.drawable.account_images_amex, R.drawable.account_images_discover, R.drawable.account_images_googlepay,
                R.drawable.account_images_applepay, R.drawable.account_images_chase, R.drawable.account_images_boa,
                R.drawable.account_images_citi, R.drawable.account_images_wellsfargo, R.drawable.account_images_capitalone,
                R.drawable.account_images_paypal, R.drawable.account_images_amazon
        };
        // institution must lie in 0..13; any other stored value throws
        // ArrayIndexOutOfBoundsException here and stops the list load.
        actProfileImage.setImageResource(accountProfilePics[institution]);

        actProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), LayoutChangesActivity.class);
                i.putExtra("ACCOUNT", name);
                i.putExtra("ACCOUNTID", id);
                startActivity(i);
            }
        });

        View expBut = row.findViewById(R.id.export_button);
        expBut.setBackgroundColor(ColorUtils.compositeColors(Color.LTGRAY, 0xFFFFD700));
        expBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExportAccountDialog(v, name);
            }
        });

        // Index 0 places the row at the top, which is why loadAccounts sorts in reverse.
        listContainer.addView(row, 0); //add newly added account row to top of screen
    }

    /**
     * Asks for confirmation, then removes the row view and deletes the account and its entries; v
     * only supplies the dialog's context.
     */
    final void showDeleteAccountDialog(View v, final ViewGroup row, final int id, final String name) {
        // Prompt user to confirm deletion of entire account
        new AlertDialog.Builder(v.getContext())
                .setTitle("Delete Confirmation")
                .setMessage("Are you sure you want to delete all the transactions associated with account: " + name + "?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Delete accounts entry and all transaction records associated with it from database
                        listContainer.removeView(row);
                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                        // The account is deleted by id, but its entries are matched by exact name
                        // in the "account" column, not by id.
                        long deletedRows = db.delete("accounts", "id=" + id, new String[]{});
                        System.out.println("Deleted from accounts " + deletedRows + " rows.");
                        deletedRows = db.delete("entry", "account=?", new String[]{name});
                        System.out.println("Deleted from entry " + deletedRows + " rows.");
                        db.close();
                        // Shows the empty view once the last row is gone, since the list is not
                        // reloaded here.
                        if (listContainer.getChildCount() == 0)
                            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                }).show();
    }

    /**
     * Shows a rename dialog prefilled from v, which must be a TextView because it is cast below.
     * On save the accounts row and the matching entries are updated and the list is reloaded;
     * container is the view that holds row.
     */
    final void showEditAccountDialog(View v, final ViewGroup row, final int id, final int institution, ViewGroup container) {
        final Dialog dialog = new AppCompatDialog(activity);
        dialog.setContentView(R.layout.add_account_dialog);
        dialog.setTitle("Edit Account");
        TextView titleView = dialog.findViewById(R.id.dialogTitle);
        UiHelper.styleHeader(titleView);
        // oldname is read when the dialog opens, before any typing, so it is the old name the
        // entries are matched by on save.
        String oldname = ((TextView)v).getText().toString();
        final TextView messageTextView = dialog.findViewById(R.id.dialogMessage);
        messageTextView.setVisibility(TextView.VISIBLE);
        messageTextView.setText("You can rename this account or change its financial institution: ");
        final EditText textInputField = dialog.findViewById(R.id.inputName);
        textInputField.setHint("New name");
        textInputField.setText(oldname);
        textInputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS); //capitalize each word
        Button saveButton = dialog.findViewById(R.id.btnSave);
        saveButton.setText(R.string.save);
        View closeButton = dialog.findViewById(R.id.btnClose);
        dialog.show();

        final Spinner instPicker = dialog.findViewById(R.id.instSpinner);
        // Preselects the account's current institution; the position is read back on save.
        setupInstitutionSpinner(instPicker, institution);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so a name of only spaces is rejected as empty and the dialog
                // stays open.
                String name = textInputField.getText().toString().trim();
                if (name.equals("") ) {
                    Toast.makeText(activity, "Invalid account name!", Toast.LENGTH_LONG).show();
                } else {
                    //Update accounts entry in database
                    container.removeView(row);
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("account", name);
                    // The spinner position is stored as is; leaving the placeholder selected saves
                    // 0, which shows the anonymous logo.
                    values.put("institution", instPicker.getSelectedItemPosition());
                    long updatedRows = db.update("accounts", values, "id=" + id, new String[] {});
                    System.out.println("Updated from accounts " + updatedRows + " rows.");
                    // The account's entries, matched as its transactions screen matches them,
                    // take the new name too.
                    values.remove("institution");
                    db.update("entry", values, "account=? OR accountId=?", new String[] {oldname, String.valueOf(id)});
                    db.close();
                    Toast.makeText(activity, "Account updated!", Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                    loadAccounts();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);
        // Assigned before initStorage and before any row is built, because the row listeners and
        // dialogs read this field.
        activity = this;
        // Calling initStorage here makes prefsEditor ready before onActivityResult writes the
        // picked folder to it.
        initStorage(activity);
        setSupportActionBar(findViewById(R.id.my_toolbar));
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, android.R.color.black)));

        // Initialize UI and database.
        listContainer = findViewById(R.id.list_container);

        // Create helper for database access.
        dbHelper = new DatabaseHelper(this);

        // The keyboard is hidden for the window holding add_account_text and kept hidden, so the
        // screen opens without it.
        View v = findViewById(R.id.add_account_text);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //keyboard always hidden
        // Runs after dbHelper and listContainer are set, since it uses both.
        loadAccounts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.accounts_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case R.id.menu_backup:
                // Backup and restore are static and take the activity, so runPendingAction can
                // replay them later.
                confirmBackup(activity);
                break;
            case R.id.menu_restore:
                confirmRestore(activity);
                break;
            case R.id.menu_print_accounts:
                // Prints every account's entries: buildCsv with an empty name selects all of them,
                // and each line break becomes <br> so every CSV line prints on its own line.
                String html = "<html><body>" +
                        "<br><h1>" +
                        "Transactions List" +
                        "</h1><br>" +
                        "<p>" +
                        buildCsv("").replace("\n", "<br>") +
                        "</p></body></html>";
                printHtml(html);
                break;
            default:
                // Items not listed here, such as the Up button, go to the superclass, whose result
                // is returned.
                retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                    final int[] grantResults) {
        // An empty result array, as when the request is interrupted, skips straight to clearing
        // the pending action.
        if (grantResults != null && grantResults.length > 0) {
            boolean allPermissionsGranted = true;
            int i;
            // Stops at the first denied permission, so i then indexes that permission for the
            // rationale check below.
            for (i = 0; i < grantResults.length; i++) {
                Log.i("Rou", "Permission: " + permissions[i] + " grantResult: " + grantResults[i]);
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
            // Replays the parked action only when everything was granted; export parks an empty
            // action, so after a grant the user presses Save again.
            if (allPermissionsGranted && !TextUtils.isEmpty(pendingPermissionAction)) {
                Log.i("Rou", "All permissions granted: " + pendingPermissionAction);
                runPendingAction(activity, pendingPermissionAction);
            } else if (!allPermissionsGranted) {
                Log.e("Rou", "Not all permissions granted: " + pendingPermissionAction);
                // A denial for which no rationale is offered any more is taken to mean Never Ask
                // Again was chosen, so the user is pointed to Settings.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    showToastOnUi(activity, "Not all the required permissions granted possibly due to selecting the Never Ask Again Option.  Please go to your phone's Settings app and manually grant all the required permissions to use this feature.");
                }
            }
        }
        // Cleared on every result so a later, unrelated result cannot replay it.
        pendingPermissionAction = "";
    }

    /**
     * After confirmation, restores the database and images: it makes sure of permission and a
     * folder, stages the backup ccsh.db in internalDir, copies it over the live database file,
     * reopens it and reloads the list when the caller is an AccountsActivity. Static so
     * runPendingAction can call it again with the activity.
     */
    static void confirmRestore(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Confirmation")
                .setMessage("You are about to restore your accounts from the SD card.  This process will overwrite any existing accounts.  If you are upgrading to the premium version, you should back up your accounts on the free version first and then restore them on the premium version.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // Without permission this returns after the request;
                            // checkStoragePermission parked "restoreFromSD", so a full grant
                            // reopens this dialog.
                            if (!checkStoragePermission(activity, "restoreFromSD")) return;
                            // From Android Q on a picked folder is required, and the picker's
                            // result in onActivityResult replays "restoreFromSD"; below Q
                            // hasTreePermission is always true.
                            if (!hasTreePermission(activity)) {
                                pendingFolderAction = "restoreFromSD";
                                promptFolderSelection(activity);
                                return;
                            }

                            // The restored file is staged in internalDir and then copied over the
                            // live database below; an earlier restore's staged file is removed first.
                            String destDatabase = internalDir + File.separator + "ccsh.db";
                            new File(destDatabase).delete();
                            // The helper's database is closed before its file is overwritten at
                            // the end.
                            closeDatabase();
                            // Below Android Q the backup is read with plain file streams from
                            // ccsh.db at the external storage root.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                String srcDatabase = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ccsh.db";
                                System.out.println(srcDatabase);
                                File pickedFile = new File(srcDatabase);
                                FileInputStream pickedFileStream = new FileInputStream(pickedFile);
                                System.out.println(destDatabase);
                                OutputStream destFileStream = new FileOutputStream(destDatabase);
                                byte[] buffer = new byte[1024];
                                int length;
                                // read returns -1 at end of file, so any non-positive count ends
                                // the copy.
                                while ((length = pickedFileStream.read(buffer)) > 0) {
                                    destFileStream.write(buffer, 0, length);
                                }
                                destFileStream.flush();
                                destFileStream.close();
                                pickedFileStream.close();

                                // Copy all pictures
                                String sourceDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                                File srcDir = new File(sourceDir);
                                FileFinder ff = new FileFinder();
                                // Only .jpg files named ccsh_ at the top of the storage root
                                // match; they are copied into the private "images" directory, the
                                // same directory as internalDir, and missing or empty ones are
                                // skipped.
                                ff.setPatterns(new String[]{"ccsh_*.jpg"});
                                ff.setStartPath(srcDir.getPath());
                                ff.setRecursive(false);
                                ff.search();
                                String[] imgFiles = ff.getResults();

                                for (int i = 0; i < imgFiles.length; i++) {
                                    String localImages = activity.getDir("images", Context.MODE_PRIVATE).getPath();
                                    File destDir = new File(localImages);
                                    File srcFile = new File(srcDir.getPath() + File.separator + imgFiles[i]);
                                    System.out.println("Copying " + srcFile + " to " + destDir);
                                    if (srcFile.exists() && srcFile.length() > 0)
                                        FileUtils.copyIntoDirectory(srcFile, destDir);
                                }
                            } else {
                                // From Android Q on, the picked folder is scanned and ccsh.db plus
                                // every file whose name starts with ccsh_ is copied into
                                // internalDir under the same name. Both branches below give the
                                // same path; the first also records that the database was found.
                                DocumentFile pickedDir = getPickedDirectory(activity);
                                DocumentFile[] files = pickedDir.listFiles();
                                boolean gotDbFile = false;
                                for (DocumentFile file : files) {
                                    Log.i("Rou", "Found file " + file.getName() + " with size " + file.length());
                                    if (file.getName().equals("ccsh.db") || file.getName().startsWith("ccsh_")) {
                                        FileInputStream srcFileStream = (FileInputStream) activity.getContentResolver().openInputStream(file.getUri());
                                        String destPath;
                                        if (file.getName().equals("ccsh.db")) {
                                            destPath = internalDir + File.separator + file.getName();
                                            gotDbFile = true;
                                        } else {
                                            destPath = internalDir + File.separator + file.getName();
                                        }
                                        Log.i("Rou", "Copying " + file.getName() + " to " + destPath);
                                        // Zero-length entries and entries that are not files are
                                        // skipped, and their stream is closed.
                                        if (file.isFile() && file.length() > 0) {
                                            copyStreamToFile(srcFileStream, destPath);
                                        } else {
                                            Log.i("Rou", "Ignoring this file due to a 0 size.");
                                            srcFileStream.close();
                                        }
                                    }
                                }
                                // Without ccsh.db the stored folder is cleared, and the exception
                                // reaches the outer catch and its failure toast.
                                if (!gotDbFile) {
                                    prefsEditor.putString("treeUri", "");
                                    prefsEditor.commit();
                                    throw new Exception("Database file not found!");
                                }
                            }
                            try {
                                // Copies the staged ccsh.db over FeedReader.db. copyFile returns
                                // false when its source is missing or empty, or the copy fails.
                                if (!copyFile(new File(destDatabase), activity.getDatabasePath(DatabaseHelper.DATABASE_NAME)))
                                    throw new IOException("Database file not restored!");
                                // Reopen the restored database and bring its schema to version 6
                                dbHelper = new DatabaseHelper(activity);
                                SQLiteDatabase dbRef = dbHelper.getWritableDatabase();
                                dbHelper.onCreate(dbRef);
                                dbHelper.onUpgrade(dbRef, dbRef.getVersion(), DatabaseHelper.DATABASE_VERSION);
                                dbRef.close();
                                Toast.makeText(activity, "Accounts were successfully restored from SD card!", Toast.LENGTH_LONG).show();
                            } catch (Throwable e) {
                                Log.e("Rou", e.toString(), e);
                                showToastOnUi(activity, "Restoring from SD card failed!");
                                return;
                            }
                            // confirmRestore is static and may receive any Activity; only an
                            // AccountsActivity has a list to reload.
                            if (activity instanceof AccountsActivity) {
                                ((AccountsActivity) activity).loadAccounts();
                            }
                        } catch (Throwable e) {
                            Log.e("Exception", "File write failed: " + e.toString(), e);
                            Toast.makeText(activity, "Restore from SD card failed!", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                }).show();
    }

    /**
     * After confirmation, backs up the database and images: below Android Q it writes ccsh.db and
     * the images to the external storage root, and from Q on it copies them into the picked
     * folder. The success toast follows only if no step threw.
     */
    static void confirmBackup(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Confirmation")
                .setMessage("You are about to back up your accounts to the SD card.  This process will overwrite any existing backup files on the card.  If you are upgrading to the premium version, you should back up your accounts on the free version first and then restore them on the premium version.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // Same permission and folder gate as restore, parking "backupToSD" for
                            // replay.
                            if (!checkStoragePermission(activity, "backupToSD")) return;
                            if (!hasTreePermission(activity)) {
                                pendingFolderAction = "backupToSD";
                                promptFolderSelection(activity);
                                return;
                            }
                            // The helper's database is closed before its file is read.
                            closeDatabase();
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                String srcDatabase = activity.getDatabasePath(DatabaseHelper.DATABASE_NAME).getAbsolutePath();
                                File pickedFile = new File(srcDatabase);
                                FileInputStream pickedFileStream = new FileInputStream(pickedFile);
                                // Below Android Q the copy goes to ccsh.db at the storage root,
                                // replacing an earlier backup of that name.
                                String destDatabase = Environment.getExternalStorageDirectory() + "/ccsh.db";
                                System.out.println("Copying " + srcDatabase + " to " + destDatabase);
                                OutputStream destFileStream = new FileOutputStream(destDatabase);
                                System.out.println("Copying " + srcDatabase + " to " + destDatabase);
                                byte[] buffer = new byte[1024];
                                int length;
                                while ((length = pickedFileStream.read(buffer)) > 0) {
                                    destFileStream.write(buffer, 0, length);
                                }
                                destFileStream.flush();
                                destFileStream.close();
                                pickedFileStream.close();

                                // Copy all pictures
                                String localImages = activity.getDir("images", Context.MODE_PRIVATE).getPath();
                                File srcDir = new File(localImages);
                                FileFinder ff = new FileFinder();
                                // Every .jpg at the top of the private images directory is copied
                                // to the storage root; missing or empty files are skipped.
                                ff.setPatterns(new String[]{"*.jpg"});
                                ff.setStartPath(srcDir.getPath());
                                ff.setRecursive(false);
                                ff.search();
                                String[] imgFiles = ff.getResults();
                                for (int i = 0; i < imgFiles.length; i++) {
                                    String sDestDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                                    File destDir = new File(sDestDir);
                                    File srcFile = new File(srcDir.getPath() + File.separator + imgFiles[i]);
                                    System.out.println("Copying " + srcFile + " to " + destDir);
                                    if (srcFile.exists() && srcFile.length() > 0)
                                        FileUtils.copyIntoDirectory(srcFile, destDir);
                                }
                            } else {
                                DocumentFile pickedDir = getPickedDirectory(activity);
                                getPickedDirPath(activity);
                                //copy directly from database java File to output document
                                File srcDatabase = activity.getDatabasePath(DatabaseHelper.DATABASE_NAME);
                                // From Android Q on, the database is streamed straight into the
                                // picked folder as ccsh.db; createOutputStream reuses and
                                // truncates an existing file of that name.
                                copyFileToDocument(activity, srcDatabase, pickedDir, "ccsh.db");
                                // copy the backup image files from internal storage
                                FileFinder ff = new FileFinder();
                                // Files named ccsh_ with any extension at the top of internalDir
                                // are copied under their own names.
                                ff.setPatterns(new String[]{"ccsh_*.*"});
                                ff.setStartDir(internalDir);
                                ff.setRecursive(false);
                                ff.search();
                                String[] imgFiles = ff.getResults();
                                for (int i = 0; i < imgFiles.length; i++) {
                                    File imgFile = new File(internalDir + File.separator + imgFiles[i]);
                                    if (imgFile.exists()) {
                                        String backupFilename = imgFile.getName();
                                        copyFileToDocument(activity, imgFile, pickedDir, backupFilename);
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            // Any failure ends with the failure toast and returns before the
                            // success message.
                            Log.e("Rou", "File write failed: " + e.toString(), e);
                            showToastOnUi(activity, "Backup to SD card failed!");
                            return;
                        }
                        try {
                            // The media-mounted broadcast for externalDir is best effort: any
                            // exception from it is ignored, so it cannot turn a finished backup
                            // into a failure.
                            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + externalDir)));
                        } catch (Throwable e) {}
                        showToastOnUi(activity, "Accounts were successfully backed up to SD card!");
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                }).show();
    }

    /**
     * Asks for a file name and writes this account's entries as CSV, below Android Q to the
     * external storage root and from Q on into the picked folder. The dialog stays open after an
     * invalid name or a failed write.
     */
    final void showExportAccountDialog(View v, final String name) {
        final Dialog dialog = new Dialog(v.getContext());
        dialog.setContentView(R.layout.export_account_dialog);
        dialog.setTitle("Export Account to SD Card");
        final TextView messageTextView = dialog.findViewById(R.id.dialogMessage);
        messageTextView.setVisibility(TextView.VISIBLE);
        messageTextView.setText("Your .csv file will be saved in: " + Environment.getExternalStorageDirectory().toString());
        final EditText textInputField = dialog.findViewById(R.id.inputName);
        textInputField.setHint("Enter filename here to continue");
        Button saveButton = dialog.findViewById(R.id.btnSave);
        saveButton.setText(R.string.save);
        View closeButton = dialog.findViewById(R.id.btnClose);
        dialog.show();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parked action is empty, so after a permission grant or a folder pick nothing
                // is replayed and the user presses Save again.
                if (!checkStoragePermission(activity, "")) return;
                if (!hasTreePermission(activity)) {
                    pendingFolderAction = "";
                    promptFolderSelection(activity);
                    return;
                }
                // Colons and slashes become spaces and ".csv" is dropped, then the result is
                // trimmed and ".csv" appended later. Example: "my/data.csv" → "my data.csv" → "my
                // data " → "my data", saved as "my data.csv".
                String filename = textInputField.getText().toString().replace(":", " ").replace("/", " ").replace(".csv", " ").trim();
                if (filename.equals("")) {
                    Toast.makeText(activity, "Invalid filename!", Toast.LENGTH_LONG).show();
                } else {
                    String dataCsv = buildCsv(name);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // createOutputStream reuses and truncates a file of the same name in
                            // the picked folder.
                            FileOutputStream destFileStream = createOutputStream(activity, getPickedDirectory(activity), filename + ".csv");
                            destFileStream.write(dataCsv.getBytes(StandardCharsets.UTF_8));
                            destFileStream.close();
                        } else {
                            File newFile = new File(Environment.getExternalStorageDirectory().toString(), filename + ".csv");
                            FileWriter out = new FileWriter(newFile);
                            out.write(dataCsv);
                            out.close();
                            // The second argument false makes the file readable by every user, not
                            // only the owner.
                            newFile.setReadable(true, false);
                        }
                    } catch (Throwable e) {
                        Log.e("Exception", "File write failed: " + e.toString(), e);
                        Toast.makeText(activity, "File write to SD card failed!", Toast.LENGTH_LONG).show();
                        // Returning here keeps the dialog open so the user can try again.
                        return;
                    }
                    Toast.makeText(activity, filename + ".csv saved to SD card!", Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds CSV text for one account's entries, or for all entries when acctName is null or
     * empty; the name must match the "account" column exactly. Rows are sorted by date ascending,
     * then by description descending, ignoring case.
     */
    protected String buildCsv(String acctName) {
        // Load transactions
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean allAccounts = acctName == null || acctName.isEmpty();
        String selection = allAccounts ? "1=1" : "account=?";
        String[] selectionArgs = allAccounts ? new String[]{} : new String[]{acctName};
        Cursor entriesCursor = db.query("entry", new String[]{"*"}, selection, selectionArgs,
                null, null, "date ASC, description COLLATE NOCASE DESC");
        System.out.println("entry table has " + entriesCursor.getCount() + " records.");

        // Header columns come in the same order as each data line below.
        String dataCsv = "Account,Date,Description,Amount,Notes,Tip,Status\n";

        if (entriesCursor.moveToFirst()) do {
            // Read values from a record.
            final String account = entriesCursor.getString(entriesCursor.getColumnIndex("account"));
            final int date = entriesCursor.getInt(entriesCursor.getColumnIndex("date"));
            final String description = entriesCursor.getString(entriesCursor.getColumnIndex("description"));
            final String notes = entriesCursor.getString(entriesCursor.getColumnIndex("notes"));
            final float amount = entriesCursor.getFloat(entriesCursor.getColumnIndex("amount"));
            final float tipamt = entriesCursor.getFloat(entriesCursor.getColumnIndex("tip"));
            final int status = entriesCursor.getInt(entriesCursor.getColumnIndex("status"));

            // Append a CSV line for this transaction
            dataCsv += csvField(account) + "," + LayoutChangesActivity.formatDate(date, true) + "," + csvField(description) + "," + String.format(Locale.US, "%.2f", amount) + "," + csvField(notes) + "," + String.format(Locale.US, "%.2f", tipamt) + "," + ((status == 1) ? "Verified" : "Unverified") + "\n";

        } while (entriesCursor.moveToNext()); // Move to next record.

        entriesCursor.close();
        db.close();
        System.out.println(dataCsv);
        return dataCsv;
    }

    // A field holding a comma, quote or line break is quoted, with its quotes doubled.
    private static String csvField(String value) {
        // (?s) lets . match line breaks, so a break anywhere still triggers quoting. Example:
        // a,"b" becomes "a,""b""". A null value stays null and is appended as the text "null".
        return value != null && value.matches("(?s).*[,\"\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    // Called when Add account is clicked
    public void addAccount(View v) {
        final Dialog dialog = new AppCompatDialog(activity);
        dialog.setContentView(R.layout.add_account_dialog);
        dialog.setTitle("Add Account");
        TextView titleView = dialog.findViewById(R.id.dialogTitle);
        UiHelper.styleHeader(titleView);
        final TextView messageTextView = dialog.findViewById(R.id.dialogMessage);
        messageTextView.setVisibility(TextView.VISIBLE);
        messageTextView.setText("Please enter the name of this account and its financial institution: ");
        final EditText textInputField = dialog.findViewById(R.id.inputName);
        textInputField.setHint("");
        textInputField.setText("");
        textInputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS); //capitalize each word
        Button saveButton = dialog.findViewById(R.id.btnSave);
        saveButton.setText(R.string.save);
        View closeButton = dialog.findViewById(R.id.btnClose);
        dialog.show();

        final Spinner instPicker = dialog.findViewById(R.id.instSpinner);
        // Starts on the placeholder at position 0; saving without a choice stores 0 and shows the
        // anonymous logo.
        setupInstitutionSpinner(instPicker, 0);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = textInputField.getText().toString().trim();
                // An empty name opens an error alert over the add dialog, which stays open for
                // another try.
                if (name.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Error")
                            .setMessage("Please provide an account name to add!")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else {
                    // The dialog closes before the insert, so a failed insert gives the user no
                    // message.
                    dialog.dismiss();

                    // Build a new record
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("account", name);
                    values.put("institution", instPicker.getSelectedItemPosition());

                    // Add to DB
                    if (db.insert("accounts", null, values) == -1L) {
                        Log.e("Rou", "Error writing to the database!");
                    }
                    db.close();
                    loadAccounts();
                    // The field is cleared and the keyboard hidden again, matching the hidden
                    // keyboard state set in onCreate.
                    textInputField.setText("");
                    UiHelper.hideKeyboard(textInputField);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Holds the WebView between printHtml and onPageFinished, and is cleared once the print job
     * has been started.
     */
    private WebView printWebView;
    private void printHtml(String html) {
        WebView wv = new WebView(activity);
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load any URL itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("Rou", "page finished loading " + url);
                // Printing starts only after the page has loaded, so the adapter sees the finished
                // content.
                printWebView(view);
                printWebView = null;
            }
        });

        // A null base URL; the page comes entirely from the HTML string.
        wv.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
        printWebView = wv;
    }

    private void printWebView(WebView webView) {
        PrintManager printManager = null;
        try {
            // If PrintManager is absent the user sees "Printer not found." and nothing is printed.
            Class.forName("android.print.PrintManager");
        } catch (final ClassNotFoundException e) {
            e.printStackTrace();
            new AlertDialog.Builder(activity)
                    .setTitle("Error!")
                    .setMessage("Printer not found.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            Log.e("Rou", e.toString());
            return;
        }

        try {
            // A failure here is logged and leaves printManager null, which the next check reports
            // the same way.
            printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        } catch (Throwable e) {
            Log.e("Rou", e.toString(), e);
        }
        if (printManager == null) {
            new AlertDialog.Builder(activity)
                    .setTitle("Error!")
                    .setMessage("Printer not found.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            Log.e("Rou", "printManager == null");
            return;
        }
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        String jobName = getString(R.string.app_name) + " Document";
        // The job name is the app name plus " Document", and the print attributes are left at
        // their defaults.
        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
    }

    /**
     * Parks action before checking, so onRequestPermissionsResult can replay it. Returns true only
     * when the permissions are already held; otherwise it requests them with code 222, shows a
     * toast and returns false.
     */
    private static boolean checkStoragePermission(Activity activity, String action) {
        pendingPermissionAction = action;
        // From Android 13 only READ_MEDIA_IMAGES is checked; below that both read and write
        // external storage are needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[] {Manifest.permission.READ_MEDIA_IMAGES};
                ActivityCompat.requestPermissions(activity, permissions, 222);
                showToastOnUi(activity, "Please give permission and try again.");
                return false;
            }
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(activity, permissions, 222);
            showToastOnUi(activity, "Please give permission and try again.");
            return false;
        }
        return true;
    }

    /**
     * The picker opens only after the user accepts this warning.
     */
    private static void promptFolderSelection(final Activity activity) {
        new androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle("Warning")
            .setMessage("Please choose a local folder for backup & restore and try again.")
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    launchFolderPicker(activity);
                }
            })
            .show();
    }

    private static void launchFolderPicker(final Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Read, write and persistable grants are requested so onActivityResult can keep the folder
        // across restarts with takePersistableUriPermission.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            // Request code 231 is the one onActivityResult waits for; if no app can pick a folder,
            // the failure is caught and a toast is shown.
            activity.startActivityForResult(intent, 231);
        } catch (Throwable e) {
            Log.e("Rou", e.toString(), e);
            showToastOnUi(activity, "No folder apps configured.");
        }
    }

    /**
     * Opens and closes the helper's writable database; any failure is logged and ignored, so
     * backup or restore carries on.
     */
    private static void closeDatabase() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.close();
        } catch (Throwable e) {
            Log.e("Rou", e.toString(), e);
        }
    }

    /**
     * Returns false without copying when the source is null, missing or empty, and false after
     * logging both paths if the copy throws; true means copyStream finished. The destination is
     * overwritten, not appended to.
     */
    private static boolean copyFile(File srcFile, File destFile) {
        if (srcFile == null || !srcFile.exists() || srcFile.length() <= 0) return false;
        try {
            Log.i("Rou", "Copying " + srcFile + " to " + destFile);
            FileInputStream input = new FileInputStream(srcFile);
            FileOutputStream output = new FileOutputStream(destFile);
            copyStream(input, output);
            return true;
        } catch (Throwable e) {
            Log.e("Rou", "srcFile: " + srcFile);
            Log.e("Rou", "destFile: " + destFile);
            Log.e("Rou", e.toString(), e);
        }
        return false;
    }

    /**
     * Copies a local file into destDir under filename; exceptions reach the caller, whose catch
     * reports the failure.
     */
    private static void copyFileToDocument(Activity activity, File srcFile, DocumentFile destDir, String filename)
            throws IOException {
        FileInputStream in = new FileInputStream(srcFile);
        FileOutputStream out = createOutputStream(activity, destDir, filename);
        Log.i("Rou", "Copying " + srcFile.getAbsolutePath() + " to " + filename + " at " + destDir.getName());
        copyStream(in, out);
    }

    private static void copyStreamToFile(FileInputStream in, String outPath) throws IOException {
        // append is false, so an existing file at outPath is truncated first.
        FileOutputStream output = new FileOutputStream(outPath, false);
        copyStream(in, output);
    }

    /**
     * Copies in 1 KB chunks and closes both streams when done, so callers must not use them
     * afterwards.
     */
    private static void copyStream(FileInputStream in, FileOutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        out.flush();
        out.close();
        in.close();
    }

    private static FileOutputStream createOutputStream(Activity activity, DocumentFile dirFile, String filename) throws FileNotFoundException {
        // A file with the same name is reused and truncated, so a repeated backup or export
        // replaces it instead of adding a second copy.
        DocumentFile[] files = dirFile.listFiles();
        DocumentFile destFile = null;
        // The first child whose name equals filename exactly is used.
        for (DocumentFile file : files) {
            if (file.getName().equals(filename)) {
                destFile = file;
                Log.i("Rou", "Found file " + file.getName() + " with size " + file.length());
                break;
            }
        }
        if (destFile == null) {
            destFile = dirFile.createFile("", filename);
            Log.i("Rou", "Created file " + destFile.getName());
        }
        return (FileOutputStream) activity.getContentResolver().openOutputStream(destFile.getUri(), "wt");
    }

    /**
     * Runs initStorage first so prefs exists, then builds a DocumentFile for the stored folder; it
     * throws when none can be made, and callers turn that into a failure toast.
     */
    static DocumentFile getPickedDirectory(Activity activity) throws Exception {
        initStorage(activity);
        String treeUriPath = prefs.getString("treeUri", "");
        Uri treeUri = Uri.parse(treeUriPath);
        if (treeUri == null) throw new Exception("treeUri was null");
        DocumentFile pickedDir = DocumentFile.fromTreeUri(activity, treeUri);
        if (pickedDir == null) throw new Exception("pickedDir was null");
        return pickedDir;
    }

    /**
     * Resolves the stored folder to a path through StoragePaths.getPathFromTreeUri and logs it.
     */
    static String getPickedDirPath(Activity activity) throws Exception {
        initStorage(activity);
        String treeUriPath = prefs.getString("treeUri", "");
        Uri treeUri = Uri.parse(treeUriPath);
        if (treeUri == null) throw new Exception("treeUri was null");
        String fullPath = StoragePaths.getPathFromTreeUri(treeUri, activity);
        Log.i("Rou", "getPickedDirPath: " + fullPath);
        return fullPath;
    }

    /**
     * Below Android Q always true, because those paths use plain file access. From Q on it checks
     * read and write access on the stored folder; outside a binder call getCallingPid and
     * getCallingUid return this process's own ids, so the check concerns the app itself.
     */
    static boolean hasTreePermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        initStorage(activity);
        String treeUriPath = prefs.getString("treeUri", "");
        Uri treeUri = Uri.parse(treeUriPath);
        if (treeUri == null) return false;
        int checkRes = activity.checkUriPermission(treeUri, Binder.getCallingPid(),
                Binder.getCallingUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (checkRes == PackageManager.PERMISSION_GRANTED) return true;
        return false;
    }

    /**
     * Only the first call does work, because prefs is static and stays set; later calls, from any
     * activity, reuse the same preferences and directories.
     */
    static void initStorage(Activity activity) {
        if (prefs == null) {
            prefs = activity.getSharedPreferences("user_input", MODE_PRIVATE);
            prefsEditor = prefs.edit();
            internalDir = new File(activity.getDir("images", Context.MODE_PRIVATE).getAbsolutePath());
            Log.i("Rou", "internalDir=" + internalDir);
            externalDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
    }

    /**
     * Replays the confirmation dialog rather than the operation itself; any other value, including
     * an empty one, does nothing.
     */
    static void runPendingAction(Activity activity, String pendingAction) {
        switch(pendingAction) {
            case "backupToSD": confirmBackup(activity); break;
            case "restoreFromSD": confirmRestore(activity); break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("Rou", "onActivityResult: " + requestCode + "," + resultCode + "," + data);
        // Only the folder picker's request code 231 is handled.
        if (requestCode == 231) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri treeUri = data.getData();
                    if (treeUri != null) {
                        // Taking the persistable grant keeps access to the folder after the app
                        // restarts; the URI is then stored and the parked folder action replayed.
                        getContentResolver().takePersistableUriPermission(
                                treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        prefsEditor.putString("treeUri", treeUri.toString());
                        prefsEditor.commit();
                        Log.i("Rou", "Got folder URI: " + treeUri);
                        runPendingAction(activity, pendingFolderAction);
                        return;
                    }
                }
            } else {
                // A cancelled or failed pick is only logged, and the parked action is not
                // replayed.
                Log.e("Rou", "DOCUMENT_TREE result not ok");
            }
        }
    }

    /**
     * Posts the toast to the UI thread so callers on any thread can use it, and drops it when the
     * activity is finishing.
     */
    static void showToastOnUi(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null && !activity.isFinishing())
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fills the institution picker and selects currPick. Positions line up with the logo array in
     * addAccountRow, so currPick must be in 0..13, and the chosen position is what add and edit
     * store as institution.
     */
    private void setupInstitutionSpinner(Spinner instPicker, int currPick) {
        ArrayList<String> institutionList = new ArrayList<> ();
        institutionList.add("Select a bank or financial institution:"); //0
        institutionList.add("Visa");
        institutionList.add("MasterCard");
        institutionList.add("American Express");
        institutionList.add("Discover");
        institutionList.add("Google Pay");
        institutionList.add("Apple Pay");
        institutionList.add("Chase");
        institutionList.add("Bank of America");
        institutionList.add("Citi");
        institutionList.add("Wells Fargo");
        institutionList.add("Capital One");
        institutionList.add("PayPal");
        institutionList.add("Amazon");

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, institutionList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        instPicker.setAdapter(spinnerArrayAdapter);
        instPicker.setSelection(currPick);
    }
}
