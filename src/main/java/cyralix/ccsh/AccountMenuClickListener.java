/*
 * Opens the overflow menu for one row of the accounts list. Each instance keeps that row's
 * activity, button, row view, id, name, name view and institution, and AccountMenuItemListener
 * later reads them to call the activity's delete, edit and export dialogs. A click builds a popup
 * anchored to the overflow button, inflates the account menu and attaches the item listener with
 * the clicked view.
 */
package cyralix.ccsh;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.lang.reflect.Method;

class AccountMenuClickListener implements View.OnClickListener {
    final AccountsActivity activity;
    final ImageButton button;
    final ViewGroup row;
    final int accountId;
    final String accountName;
    final TextView nameView;
    final int institution;

    AccountMenuClickListener(AccountsActivity activity, ImageButton button, ViewGroup row, int accountId, String accountName,
                                    TextView nameView, int institution) {
        this.activity = activity;
        this.button = button;
        this.row = row;
        this.accountId = accountId;
        this.accountName = accountName;
        this.nameView = nameView;
        this.institution = institution;
    }

    @Override
    public void onClick(View v) {
        final PopupMenu popupMenu = new PopupMenu(activity.activity, button);

        // Reflection hack on the popup menu so that the item icons will show.
        try {
            Method menuHelper = popupMenu.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            menuHelper.setAccessible(true);
            menuHelper.invoke(popupMenu.getMenu(), true);
        } catch (Throwable e) {
            Log.e("Rou", e.toString(), e);
        }

        popupMenu.inflate(R.menu.context_menu_account);

        // Handle clicks
        popupMenu.setOnMenuItemClickListener(new AccountMenuItemListener(this, v));
        popupMenu.show();

    }
}
