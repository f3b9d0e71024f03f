/*
 * Turns a choice in an account's popup menu into a call on the owning AccountsActivity, passing
 * the row data held by the AccountMenuClickListener that built the menu. Delete and export use the
 * clicked overflow view as their anchor, while edit gets the row's name view so its dialog starts
 * from the name shown.
 */
package cyralix.ccsh;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/**
 * Handles a click on a context menu for an Account.
 */
class AccountMenuItemListener implements PopupMenu.OnMenuItemClickListener {

    final AccountMenuClickListener _clickListener;
    final View _anchorView;

    AccountMenuItemListener(AccountMenuClickListener clickListener, View view) {
        _clickListener = clickListener;
        _anchorView = view;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                _clickListener.activity.showDeleteAccountDialog(_anchorView, _clickListener.row,
                        _clickListener.accountId, _clickListener.accountName);
                return true;

            case R.id.menu_edit:
                _clickListener.activity.showEditAccountDialog(_clickListener.nameView, _clickListener.row,
                        _clickListener.accountId, _clickListener.institution, _clickListener.activity.listContainer);
                return true;

            case R.id.menu_export:
                _clickListener.activity.showExportAccountDialog(_anchorView, _clickListener.accountName);
                return true;
            default:
                // Unknown ids return false, leaving the click unhandled.
                return false;
        }
    }
}
