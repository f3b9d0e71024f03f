package cyralix.ccsh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentActivity;

/**
 * Shows two thumbnails. Tapping one spins it a full turn around its top-left corner and loads a
 * matching image into R.id.expanded_image.
 */
public class ZoomActivity extends FragmentActivity {

    /**
     * The running set, so a new tap can cancel it. It is cleared on both end and cancel.
     */
    private Animator animator;

    /**
     * Read in onCreate, before any tap can start an animation.
     */
    private int duration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hook up clicks on the thumbnail views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zoom_activity);

        final View firstView = findViewById(R.id.first_thumbnail);
        firstView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View thumbView) {
                zoomFromView(firstView, R.drawable.screenshot_ledger);
            }
        });
        final View secondView = findViewById(R.id.second_thumbnail);
        secondView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View thumbView) {
                System.out.println("Avery");
                zoomFromView(secondView, R.drawable.third_shot);
            }
        });

        // Retrieve and cache the system's default "long" animation time.
        duration = getResources().getInteger(
                android.R.integer.config_longAnimTime);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads the high resolution image into the expanded image view and spins the
     * thumbnail view once around its top-left corner.
     *
     * @param thumbView  The thumbnail view to animate.
     * @param imageResId The high-resolution version of the image represented by the thumbnail.
     */

    private void zoomFromView(final View thumbView, int imageResId) {
        // First cancel any ongoing animations.
        if (animator != null) {
            // Cancel stops the old spin mid-turn. The new set then restarts rotation from 0.
            animator.cancel();
        }

        // Load the high-resolution "zoomed-in" image.
        final ImageView expandedImageView = findViewById(R.id.expanded_image);
        expandedImageView.setImageResource(imageResId);

        // Calculate the starting and ending bounds for the zoomed-in image.
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        // The start bounds are the global visible rectangle of the thumbnail,
        // and the final bounds are the global visible rectangle of the container
        // view.  Also set the container view's offset as the origin for the
        // bounds, since that's the origin for the positioning animation
        // properties (X, Y).
        thumbView.getGlobalVisibleRect(startBounds);
        System.out.println("startBounds1=" + startBounds);
        findViewById(R.id.container).getGlobalVisibleRect(finalBounds,
                globalOffset);
        System.out.println("globalOffset=" + globalOffset);
        System.out.println("startBounds2=" + startBounds);

        thumbView.getGlobalVisibleRect(finalBounds);
        findViewById(R.id.container).getGlobalVisibleRect(finalBounds, globalOffset);

        // Makes the rectangle relative to the container's global origin. For example,
        // (0,200,1080,2000) with offset (0,200) becomes (0,0,1080,1800).
        finalBounds.offset(-globalOffset.x, -globalOffset.y);
        System.out.println("startBounds3=" + startBounds);
        // Hide the thumbnail while the animation is set up.
        thumbView.setAlpha(0f);

        // Set the pivot point of both views to their top-left corner
        // (the default is the center of the view).
        expandedImageView.setPivotX(0f);
        expandedImageView.setPivotY(0f);
        thumbView.setPivotX(0f);
        thumbView.setPivotY(0f);
        // Construct and run the parallel animation of the thumbnail's X position
        // and a full rotation.
        AnimatorSet set = new AnimatorSet();
        // X starts and ends at startBounds.left, so it only pins X to that value. The visible
        // motion is the 0 to 360 rotation.
        set
                .play(ObjectAnimator
                        .ofFloat(thumbView, View.X,
                                startBounds.left, startBounds.left))
                .with(ObjectAnimator.ofFloat(thumbView,
                        View.ROTATION, 0, 360));
        System.out.println(startBounds);

        set.setDuration(duration);
        set.setInterpolator(new DecelerateInterpolator());
        // AnimatorSet fires both callbacks on cancel, and each clears the reference.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animator = null;
            }
        });
        set.start();
        // This is assigned after the cancel, so the old set's callbacks have already run and
        // cannot clear it. Alpha is restored in the same call with no frame between, so the
        // thumbnail stays visible while it spins.
        animator = set;

        // Show the thumbnail again.
        thumbView.setAlpha(1f);
    }

}
