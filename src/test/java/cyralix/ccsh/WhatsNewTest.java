package cyralix.ccsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.junit.Test;

public class WhatsNewTest extends AppTest {
    CrossfadeActivity whatsNew() {
        MainActivity home = start(MainActivity.class);
        shadowOf(home).clickMenuItem(R.id.whats_new_item);
        return next(home, CrossfadeActivity.class);
    }

    @Test
    public void textCrossfadesInOverTheLoadingIndicator() {
        CrossfadeActivity whatsNew = whatsNew();
        View content = whatsNew.findViewById(R.id.content);
        View loading = whatsNew.findViewById(R.id.loading_spinner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, content.getAlpha(), 0f);
        assertTrue(content.isShown());
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(text(whatsNew, R.id.content).startsWith("What's new"));
    }

    static String text(CrossfadeActivity activity, int id) {
        return ((TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(id)).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void tutorialPagesWithNextAndPrevious() {
        CrossfadeActivity whatsNew = whatsNew();
        tap(whatsNew, "Tutorial");
        ScreenSlideActivity tutorial = next(whatsNew, ScreenSlideActivity.class);
        ViewPager pager = tutorial.findViewById(R.id.pager);
        Menu menu = shadowOf(tutorial).getOptionsMenu();
        assertFalse(menu.findItem(R.id.prev_slide_menu_id).isEnabled());
        assertTrue(menu.findItem(R.id.next_slide_menu_id).isEnabled());
        assertTrue(((TextView) pager.getChildAt(0)).getText().toString().startsWith("1."));

        shadowOf(tutorial).clickMenuItem(R.id.next_slide_menu_id);
        idle();
        shadowOf(tutorial).clickMenuItem(R.id.next_slide_menu_id);
        idle();
        assertEquals(2, pager.getCurrentItem());
        menu = shadowOf(tutorial).getOptionsMenu();
        assertFalse(menu.findItem(R.id.next_slide_menu_id).isEnabled());
        assertTrue(menu.findItem(R.id.prev_slide_menu_id).isEnabled());

        shadowOf(tutorial).clickMenuItem(R.id.prev_slide_menu_id);
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tutorial.getActionBar().isShowing());
    }

    @Test
    public void screenshotThumbnailsShowTheirPictures() {
        CrossfadeActivity whatsNew = whatsNew();
        tap(whatsNew, "Screenshots");
        ZoomActivity zoom = next(whatsNew, ZoomActivity.class);
        View first = zoom.findViewById(R.id.first_thumbnail);
        first.performClick();
        assertEquals(R.drawable.screenshot_ledger,
                shadowOf(((ImageView) zoom.findViewById(R.id.expanded_image)).getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(first.getRotation() > 0f);
        zoom.findViewById(R.id.second_thumbnail).performClick();
        assertEquals(R.drawable.third_shot,
                shadowOf(((ImageView) zoom.findViewById(R.id.expanded_image)).getDrawable()).getCreatedFromResId());
    }
}
