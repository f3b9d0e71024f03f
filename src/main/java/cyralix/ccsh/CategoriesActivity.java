/*
 * Shows the category names in a list and inserts a new name through DatabaseHelper.addCategory.
 * After each insert it reloads the whole list from the database, so the new row appears in its
 * sorted place.
 */
package cyralix.ccsh;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.ledger.DatabaseHelper;

import java.util.ArrayList;

/**
 * Lists the categories that transactions are filed under, and adds new ones.
 */
public class CategoriesActivity extends AppCompatActivity {
    private DatabaseHelper dbHelper;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.categories_activity);
        setSupportActionBar(findViewById(R.id.my_toolbar));
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, android.R.color.black)));

        dbHelper = new DatabaseHelper(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) findViewById(R.id.categories_list)).setAdapter(adapter);
        loadCategories();
    }

    private void loadCategories() {
        ArrayList<String> names = new ArrayList<>();
        // Only the names are shown, so the ids go into a throwaway list.
        dbHelper.loadCategories(names, new ArrayList<Integer>());
        // clear followed by addAll replaces the list's content, and ArrayAdapter notifies the
        // ListView by default.
        adapter.clear();
        adapter.addAll(names);
    }

    // Called when Add Category is clicked
    public void addCategory(View view) {
        EditText input = findViewById(R.id.category_text);
        String name = input.getText().toString().trim();
        // A name of only spaces is rejected after trim. Duplicate names are not checked and are
        // inserted as another row.
        if (name.isEmpty()) {
            Toast.makeText(this, "Invalid category name!", Toast.LENGTH_LONG).show();
            return;
        }
        // This connection is closed right after the insert, and loadCategories opens and closes
        // its own.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        DatabaseHelper.addCategory(db, name);
        db.close();
        input.setText("");
        UiHelper.hideKeyboard(input);
        loadCategories();
    }
}
