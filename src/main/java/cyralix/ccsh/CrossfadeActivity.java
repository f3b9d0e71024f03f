package cyralix.ccsh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * What's new: the text fades in over a loading indicator that fades out. From here the tutorial
 * and the screenshots open.
 */
public class CrossfadeActivity extends AppCompatActivity {
    private View contentView;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crossfade_activity);
        setSupportActionBar(findViewById(R.id.my_toolbar));
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, android.R.color.black)));

        contentView = findViewById(R.id.content);
        loadingView = findViewById(R.id.loading_spinner);
        crossfade();
    }

    private void crossfade() {
        int duration = getResources().getInteger(android.R.integer.config_longAnimTime);
        // The content starts transparent but laid out, then fades in.
        contentView.setAlpha(0f);
        contentView.setVisibility(View.VISIBLE);
        contentView.animate().alpha(1f).setDuration(duration).setListener(null);
        // The indicator fades out and then leaves the layout.
        loadingView.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    public void showTutorial(View view) {
        startActivity(new Intent(this, ScreenSlideActivity.class));
    }

    public void showScreenshots(View view) {
        startActivity(new Intent(this, ZoomActivity.class));
    }
}
