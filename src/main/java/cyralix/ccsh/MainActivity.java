/*
 * Builds the home screen: a list of feature entries that start other activities, with the accounts
 * entry locked behind a stored password and the calculator entry opening a dialog in place.
 * onCreate sets up the preferences, the database, the toolbar and the list. It then counts
 * launches to decide when to show a rate-the-app prompt. The same "user_input" preferences hold
 * the password, the launch count and a chosen folder Uri, and PasswordActivity reads and writes
 * them too. Menu items, folder-picker results and permission results are passed on to static
 * helpers and pending-action strings on AccountsActivity.
 */
package cyralix.ccsh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.Toolbar;

import app.ledger.DatabaseHelper;
import app.ledger.ExpressionEvaluator;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity
{

	/**
	 * Static list rebuilt on every onCreate. The adapter and the click handler both index into it
	 * by position, so its order is the order shown on screen.
	 */
	private static ArrayList<ActivityEntry> entries;
	ListView list;
	Activity activity;
	private Handler handler;
	/**
	 * Preferences file "user_input" holds "password", "times_used" and "treeUri". The single
	 * editor below is reused for every write, and each write is followed by commit so the value is
	 * stored before the code continues.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	public DatabaseHelper database;
	private int counter;
	/**
	 * Kept so calculatorClicked can tell whether its dialog is already showing and reuse it rather
	 * than build a second one.
	 */
	Dialog calculatorDialog;

	private FirebaseAnalytics analytics;

	private static final byte[] keyBytes = new byte[20];


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_activity);
		
		activity = this;
		
		handler = new Handler();
		prefs = getSharedPreferences("user_input", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		database = new DatabaseHelper(this);
		SQLiteDatabase db = database.getReadableDatabase();
		// The helper's onCreate and onUpgrade are called directly on every launch, with the
		// database's stored version as the old version, so both must be able to run against an
		// existing database without harm.
		database.onCreate(db);
		//Run this in case we updated the database
		database.onUpgrade(db, db.getVersion(), DatabaseHelper.DATABASE_VERSION);

		counter = 0;
		
		analytics = FirebaseAnalytics.getInstance(this);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// Get a support ActionBar corresponding to this toolbar
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
		Drawable menuIcon = getResources().getDrawable(R.drawable.ic_menu_white_24dp);
		actionBar.setBackgroundDrawable(menuIcon);
		
		list = findViewById(R.id.activities_list);

		entries = new ArrayList<>();
		entries.add(new ActivityEntry("accounts", R.string.accounts_label, R.drawable.icon_accounts_selector, AccountsActivity.class));
		entries.add(new ActivityEntry("categories", R.string.categories_label, R.drawable.icon_categories, CategoriesActivity.class));
		entries.add(new ActivityEntry("password", R.string.password_label, R.drawable.icon_password_selector, PasswordActivity.class));
		entries.add(new ActivityEntry("tip_calculator", R.string.tip_calculator_label, R.drawable.icon_calculator_selector, TipCalculatorActivity.class));
		entries.add(new ActivityEntry("mortgage_calculator", R.string.mortgage_calculator_label, R.drawable.icon_home, MortgageCalculatorActivity.class));
		// This entry's class is never started: the click handler catches the name "calculator"
		// first and opens calculatorClicked's dialog instead.
		entries.add(new ActivityEntry("calculator", R.string.calculator, R.drawable.icon_calculator_selector, TipCalculatorActivity.class));
		
		EntryAdapter adapter = new EntryAdapter();
		
		list.setAdapter(adapter);
		
		// Dispatches on activityName rather than on position, so reordering the entries above does
		// not change what each one does.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view,
					final int position, long id) {

				if(entries.get(position).activityName.equals("calculator"))
					calculatorClicked(null);
				else if(entries.get(position).activityName.equals("accounts"))
				{
					// An empty stored password means no lock, so accounts opens directly.
					// PasswordActivity removes the lock by saving an empty new password.
					String password = prefs.getString("password", "");
					
					if(password.isEmpty())
						startActivity(new Intent(MainActivity.this, entries.get(position).activityClass));
					else
					{
						final Dialog passwordDialog = new Dialog(activity);
						passwordDialog.setContentView(R.layout.password_dialog);
						passwordDialog.setTitle("Enter Password");
						final EditText passwordInput = passwordDialog.findViewById(R.id.answer_text);
						passwordInput.setHint("Enter password here to continue");
						final Button doneButton = passwordDialog.findViewById(R.id.done_button);
						doneButton.setText(R.string.unlock_button);
						Button cancelBtn = passwordDialog.findViewById(R.id.cancel_button);
						passwordDialog.show();
						doneButton.setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								String typedPassword = passwordInput.getText().toString();
								
								// Exact match, whitespace included. On a mismatch the dialog stays
								// open so the user can retry.
								if(typedPassword.equals(password))
								{
									passwordDialog.dismiss();
									startActivity(new Intent(MainActivity.this, entries.get(position).activityClass));
								}
								else
								{
									Toast.makeText(MainActivity.this, "Incorrect password!", Toast.LENGTH_LONG).show();
								}
							}
						});
						
						cancelBtn.setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								passwordDialog.dismiss();
							}
						});
					}
				}
				else
				{
					startActivity(new Intent(MainActivity.this, entries.get(position).activityClass));
				}
			}
		});
		
		
		LinearLayout centerLayout = findViewById(R.id.centerLayout);
		
		// Alpha is on a 0-255 scale, so 30 leaves the background at roughly 12% opacity.
		centerLayout.getBackground().setAlpha(30);
		
		// times_used counts launches. -1 is a sentinel written once the user rates or declines; it
		// stops the counting, and because -1 never reaches the threshold it also stops the prompt
		// for good.
		int timesUsed = prefs.getInt("times_used", 0);
		
		
		//Make sure we don't keep iterating times used
		if(timesUsed != -1)
		{
			timesUsed++;
			prefsEditor.putInt("times_used", timesUsed);
			prefsEditor.commit();
		}
		
		//Times to ask to rate, every TIMES_TO_ASK uses
		final int TIMES_TO_START_ASKING = 6;
		final int TIMES_TO_ASK = 6;
		
		// Prompts on launches 6, 12, 18 and so on. With timesUsed 12, both 12 >= 6 and 12 % 6 == 0
		// hold, so the dialog shows; at 13 it does not.
		if(timesUsed >= TIMES_TO_START_ASKING && (timesUsed%TIMES_TO_ASK == 0))
		{
			//Ask the user to rate the app
			
			new AlertDialog.Builder(MainActivity.this)
		    .setTitle("Rate The App!")
		    .setMessage(Html.fromHtml("This app is free with no ads!  If you enjoy using this app, would you mind taking a moment to rate it?  It wouldn't take more than a minute.  Thank you for your support!"))
		    .setNegativeButton("No Thanks", new DialogInterface.OnClickListener() 
		    {
		        @Override
		        public void onClick(DialogInterface dialog, int which) 
		        {
		        	// Declining writes the sentinel, so the prompt never returns.
		        	prefsEditor.putInt("times_used", -1);
					prefsEditor.commit();
		        }
		    })
		    .setPositiveButton("Rate The App", new DialogInterface.OnClickListener() 
		    {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	// Opens this package's store listing, then writes the sentinel so the prompt
		        	// is not shown again.
		        	final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
		            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            MainActivity.this.startActivity(intent);
		            prefsEditor.putInt("times_used", -1);
					prefsEditor.commit();
		        }
		    })
		    .setNeutralButton("Remind  Me Later", new DialogInterface.OnClickListener() 
		    {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// Resetting to 0 restarts the cycle, so the next prompt comes six launches
                	// later.
                	prefsEditor.putInt("times_used", 0);
					prefsEditor.commit();
                }
            })
		    .show();

		}
	}
	
	/**
	 * Feeds the static entries list to the ListView. getItem returns null and ids are positions,
	 * so callers must look entries up by position, as the click handler does.
	 */
	class EntryAdapter extends BaseAdapter
	{
		public EntryAdapter()
		{
		}
		
		public int getCount()
		{
			return entries.size();
		}
		
		public Object getItem(int position)
		{
			return null;
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		
		
		/**
		 * Inflates a fresh row on every call without reusing convertView, then fills the icon and
		 * title from the entry at this position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        LayoutInflater inflater = getLayoutInflater();
	        View row = inflater.inflate(R.layout.activities_list_item, parent, false);
	        ImageView icon = row.findViewById(R.id.icon);
	        TextView name = row.findViewById(android.R.id.text1);
	        name.setText(entries.get(position).title);
	        icon.setImageResource(entries.get(position).iconRes);

	        return row;
	    }
	}
	
	/**
	 * Inner class, so its constructor resolves the title string resource through the enclosing
	 * activity's resources. Entries can therefore only be built once the activity exists, as in
	 * onCreate.
	 */
	private class ActivityEntry
	{
		private String activityName;
		private Class activityClass;
		private int iconRes;
		private CharSequence title;
		public ActivityEntry(String activityName, int title, int iconRes, Class activityClass)
		{
			this.activityName = activityName;
			this.activityClass = activityClass;
			this.title = getResources().getString(title);
			this.iconRes = iconRes;
			
			
		}
		
		@Override
		public String toString()
		{
			return title.toString();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.main, menu);

        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Backup and restore hand this activity to AccountsActivity's static confirm methods.
		// Unhandled items fall through to the superclass.
		switch(item.getItemId())
		{
			case R.id.backup_item:
				AccountsActivity.confirmBackup(activity);
				return true;
			case R.id.restore_item:
				AccountsActivity.confirmRestore(activity);
				return true;
			case R.id.whats_new_item:
				startActivity(new Intent(this, CrossfadeActivity.class));
				return true;
			case R.id.rate_item:
				
				startActivity(new Intent(Intent.ACTION_VIEW, 
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
				
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Serves two roles: it opens the calculator dialog, and it re-evaluates the input when the
	 * text watcher calls it. When no dialog is showing, it builds and shows a new one and sets
	 * openIt, so the buttons, input filter and watcher are wired once for that dialog. When a
	 * dialog is already showing, it skips straight to evaluating the current input.
	 */
	public void calculatorClicked(View view)
	{
		boolean openIt = false;
		
		if(calculatorDialog == null || calculatorDialog.isShowing() == false)
		{
			calculatorDialog = new AppCompatDialog(activity);
			calculatorDialog.setContentView(R.layout.calculator_dialog);
			calculatorDialog.setTitle(R.string.calculator);
			// Not cancelable, so the back key and taps outside do not close it; only the done
			// button dismisses it.
			calculatorDialog.setCancelable(false);
			TextView expressionText = calculatorDialog.findViewById(R.id.calculator_expression);
			UiHelper.applyStyle(expressionText);
	        WindowManager.LayoutParams lp = calculatorDialog.getWindow().getAttributes();
	        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			calculatorDialog.show();
			
			openIt = true;
		}
		
		final EditText input = calculatorDialog.findViewById(R.id.split_calculator);
		
		if(openIt)
		{
			Button doneButton = calculatorDialog.findViewById(R.id.cancel_button);
			Button clearButton = calculatorDialog.findViewById(R.id.calculator_clear_button);
			clearButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					input.setText("");	
				}
			});
			
			doneButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					UiHelper.hideKeyboard(input);
					calculatorDialog.dismiss();	
				}
			});
			
			// Only allow characters of arithmetic expressions
			input.setFilters(new InputFilter[]{new InputFilter() 
			{
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
				{
					// Deletions arrive with an empty source and must pass through unchanged.
					if(source.equals("")){ // for backspace
						return source;
					}
					if(source.toString().matches("[0-9()\\-+*/.]+")){
						return source;
					}
					return "";
				}
			}});
			
			input.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable s) 
				{
					// The dialog is showing at this point, so this call skips setup and only
					// re-evaluates, which gives a live result after each edit.
					calculatorClicked(view);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) 
				{
					
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) 
				{
					
				}
			});
			
		}
		// A successful result is shown with three decimals in the default locale, so 7/2 appears
		// as 3.500. Any Throwable from evaluation shows a red Err instead.
		try
		{
			double value = ExpressionEvaluator.evaluate(input.getText().toString());
			TextView resultsText = calculatorDialog.findViewById(R.id.calculator_results);
			resultsText.setText(String.format("%.3f", value));

		}
		catch(Throwable t)
		{
			Log.e("Rou: Convert numbers", "Exception thrown: " + t.toString());
			TextView resultsText = calculatorDialog.findViewById(R.id.calculator_results);
			resultsText.setText(Html.fromHtml("<font color='Red'>Err</font>"));
		}
		
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.i("Rou", "onActivityResult: " + requestCode + "," + resultCode + "," + data);
		
		// Handles request 231, the folder-picker result. A successful result with a tree Uri gets
		// persistent read and write access so it stays usable after restarts. The Uri is saved as
		// "treeUri", and then AccountsActivity's pending folder action is run.
		if(requestCode == 231)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				if(data != null)
				{
					Uri treeUri = data.getData();
					if(treeUri != null)
					{
						// Persist access to the chosen folder
						getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						
						prefsEditor.putString("treeUri", treeUri.toString());
						prefsEditor.commit();

						
						Log.i("Rou", "Got folder URI: " + treeUri);	
						AccountsActivity.runPendingAction(activity, AccountsActivity.pendingFolderAction);

					}
				}
			}
			else
				Log.e("Rou", "DOCUMENT_TREE result not ok");
			
		}
	}
	
	/**
	 * Runs AccountsActivity's pending permission action only if every result is granted. The loop
	 * breaks at the first denial, so i then indexes the denied permission used for the rationale
	 * check. When that check returns false, which the platform reports after Never Ask Again, a
	 * toast directs the user to Settings.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		if(grantResults != null && grantResults.length > 0)
		{
			boolean permissionGranted = true;
			int i = 0;
			for(i = 0; i < grantResults.length; i++)
			{
				Log.i("Rou", "Permission: " + permissions[i] + " grantResult: " + grantResults[i]);
				
				if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
				{
					permissionGranted = false;
					break;
				}
			}
			
			if(permissionGranted && !TextUtils.isEmpty(AccountsActivity.pendingPermissionAction))
			{
				Log.i("Rou", "All permissions granted: " + AccountsActivity.pendingPermissionAction);
				AccountsActivity.runPendingAction(activity, AccountsActivity.pendingPermissionAction);
			}
			else if (!permissionGranted)
			{
				Log.e("Rou", "Not all permissions granted: " + AccountsActivity.pendingPermissionAction);
				
				if(!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]))
				{
					AccountsActivity.showToastOnUi(activity, "Not all the required permissions granted possibly due to selecting the Never Ask Again Option.  Please go to your phone's Settings app and manually grant all the required permissions to use this feature.");
				}
			}
		}
		
		//We're done requesting permissions
		AccountsActivity.pendingPermissionAction = "";
		
	}
	
	/**
	 * Logs any exception from the superclass teardown instead of letting it end the process.
	 */
	public void onDestroy()
	{
		try
		{
			super.onDestroy();
		}
		catch (Exception e)
		{
			Log.e("Rou", e.toString(), e);
		}
	}

}
