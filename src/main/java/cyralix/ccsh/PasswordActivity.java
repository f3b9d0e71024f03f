/*
 * Lets the user set, change or clear the password that MainActivity asks for before opening
 * accounts. The password is stored under "password" in the "user_input" preferences. When no
 * password is stored, the old-password field is disabled because there is nothing to verify.
 */
package cyralix.ccsh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

public class PasswordActivity extends androidx.appcompat.app.AppCompatActivity
{

	private Activity activity;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.password_layout);

		activity = this;

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Get a support ActionBar corresponding to this toolbar
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		actionBar.setBackgroundDrawable(new ColorDrawable(androidx.core.content.ContextCompat.getColor(activity, android.R.color.black)));

		prefs = getSharedPreferences("user_input", Context.MODE_PRIVATE);
		
		String password = prefs.getString("password", "");

		if(password.isEmpty())
		{
			findViewById(R.id.old_password).setEnabled(false);
		}

	}

	/**
	 * Strips all whitespace from both the typed and the stored current password before comparing
	 * them, so with no password stored an empty old-password field matches. The new password is
	 * saved exactly as typed, and saving an empty one removes the lock.
	 */
	public void setPassword(View view)
	{
		String oldPassword = ((EditText)findViewById(R.id.old_password)).getText().toString();
		String password = prefs.getString("password", "");
		
		oldPassword = oldPassword.replaceAll("\\s+","");
		password = password.replaceAll("\\s+","");
		
		if(!oldPassword.equals(password))
		{
			Toast.makeText(this, "The current password was incorrect!", Toast.LENGTH_SHORT).show();
		} 
		else
		{
			String newPassword = ((EditText)findViewById(R.id.new_password)).getText().toString();
			
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("password", newPassword);
			prefsEditor.commit();
			
			// Returns to MainActivity on success; on a mismatch the screen stays open and shows a
			// toast.
			NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
		}
	}
}
