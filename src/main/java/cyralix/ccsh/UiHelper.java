package cyralix.ccsh;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Small helpers that the screens share.
 */
public class UiHelper
{
	/** The yyyymmdd number that entry.date holds, the reverse of LayoutChangesActivity.formatDate. */
	public static int toDateKey(Calendar calendar)
	{
		return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
				+ calendar.get(Calendar.DAY_OF_MONTH);
	}

	public static void hideKeyboard(View view)
	{
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** The calculator dialog's accept button: as the home calculator's Done, it closes the keyboard. */
	public static void acceptResult(EditText input)
	{
		hideKeyboard(input);
	}

	/** A dialog's title. */
	public static void styleHeader(TextView view)
	{
		view.setTypeface(Typeface.DEFAULT_BOLD);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		view.setTextColor(Color.BLACK);
		view.setGravity(Gravity.CENTER_HORIZONTAL);
	}

	/** A label above an input. */
	public static void applyStyle(TextView view)
	{
		view.setTypeface(Typeface.DEFAULT_BOLD);
		view.setTextColor(Color.DKGRAY);
	}
}
