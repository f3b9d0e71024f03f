package cyralix.ccsh;

import app.ledger.PageFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Pager of three PageFragment pages whose Next and Previous menu items are kept in step with the
 * current page.
 */
public class ScreenSlideActivity extends FragmentActivity {

    private ViewPager pager;        // swipe views
    private PagerAdapter pagerAdapter;       // provide swipe views to the ViewPager

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);

        // Instantiate a ViewPager and a PagerAdapter.
        pager = findViewById(R.id.pager);
        pagerAdapter = new SlidePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Rebuild the options menu so that Next and Previous are enabled
                // according to the current page.
                invalidateOptionsMenu();
            }
        });

    }

    // Add a Next button to the menu and enable Next and Previous according to the current page.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.tutorial, menu);

        // Set up the proper button for next page
        int curPage = pager.getCurrentItem();
        // Taken from the adapter, so the Next limit follows getCount().
        int numPages = pagerAdapter.getCount(); // Total number of pages

        // Next is added in code and Previous comes from R.menu.tutorial. Because the menu is
        // rebuilt on every page change, this add runs once per rebuild and the menu never holds
        // two Next items.
        MenuItem menuItem = menu.add(0, R.id.next_slide_menu_id, 0, R.string.action_next);

        // Enable the correct button
        MenuItem prevItem = menu.findItem(R.id.prev_slide_menu_id);
        prevItem.setEnabled(curPage > 0); // Enable if not on first page
        MenuItem nextItem = menu.findItem(R.id.next_slide_menu_id);
        // With 3 pages, Next is enabled on pages 0 and 1 and disabled on page 2.
        nextItem.setEnabled(curPage < numPages - 1);  // Enable if not on last page

        // Button appears in action bar if possible, or under the hamburger if not.
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    // Process menu selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // App icon in action bar clicked; go home
                NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
                return true;
            case R.id.next_slide_menu_id:
                // ViewPager clamps out-of-range items, so stepping past either end leaves the page
                // unchanged.
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                return true;
            case R.id.prev_slide_menu_id:
                pager.setCurrentItem(pager.getCurrentItem() - 1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Supplies the swipe views.
    private class SlidePagerAdapter extends FragmentPagerAdapter {
        public SlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at 3, so getItem receives positions 0 to 2. Changing this also moves where
            // Next is disabled.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            return PageFragment.newInstance(position);
        }
    }
}
