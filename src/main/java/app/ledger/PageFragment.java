/*
 * Builds a tutorial page as a padded text view in code. Its text is the entry of the
 * tutorial_pages string array at the page index that newInstance stored in the fragment's
 * arguments.
 */
package app.ledger;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cyralix.ccsh.R;

/**
 * One page of the tutorial: the text of its position.
 */
public class PageFragment extends Fragment {
    private static final String ARG_PAGE = "page";

    public static PageFragment newInstance(int page) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        // The index is kept in the arguments Bundle, which the system restores when it recreates
        // the fragment, so the page keeps its text.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        // Converts 24dp to pixels for this screen's density.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        text.setPadding(padding, padding, padding, padding);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        text.setText(getResources().getStringArray(R.array.tutorial_pages)[requireArguments().getInt(ARG_PAGE)]);
        return text;
    }
}
