/*
 * Image button with a transparent background and no padding that paints the theme's
 * selectableItemBackground over its image. The drawable is loaded once, fed the view's state on
 * every change, and sized to the view in onSizeChanged.
 */
package cyralix.ccsh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/*
 * Image button that draws the theme's selectable item background over its content.
 */

public class TouchHighlightImageButton extends ImageButton {

    /**
     * Calls back into this view through setCallback, which verifyDrawable must accept for its
     * invalidations to take effect.
     */
    private Drawable highlight;
    /**
     * Empty until the first onSizeChanged, so nothing visible is drawn before layout.
     */
    private Rect bounds = new Rect();

    public TouchHighlightImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHighlight();
    }

    private void initHighlight(){
        setBackgroundColor(Color.TRANSPARENT);
        setPadding(0,0,0,0);
        TypedArray styledAttributes = getContext().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        highlight = styledAttributes.getDrawable(0);
        highlight.setCallback(this);
        styledAttributes.recycle();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == highlight || super.verifyDrawable(who);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (highlight.isStateful()) {
            highlight.setState(getDrawableState());
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn after super.onDraw so the highlight lies over the image.
        super.onDraw(canvas);
        highlight.setBounds(bounds);
        highlight.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
    }

}
