/*
 * Draws a line of amounts or a pie of totals on a plain custom view, chosen by the static
 * showPieChart flag. amounts and labels are raw lists, and the pie reads labels index for index
 * with amounts. Both charts scale to the view's current size on every onDraw and keep a margin of
 * three text heights around the plot.
 */
package cyralix.ccsh;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import java.util.List;
import java.util.Locale;

/**
 * Line chart of the transactions' amounts, or pie chart of the category totals. LayoutChangesActivity
 * sets the static fields before it starts this screen.
 */
public class ChartActivity extends Activity {
    public static List amounts;
    public static List labels;
    public static boolean showPieChart;

    /**
     * Colours are reused in turn: slice i takes COLORS[i % 10], so the 11th slice repeats the
     * first colour.
     */
    private static final int[] COLORS = {0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA,
            0xFF00ACC1, 0xFFFDD835, 0xFF6D4C41, 0xFF546E7A, 0xFFD81B60};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(showPieChart ? R.string.pie_chart : R.string.chart);
        setContentView(new ChartView(this));
    }

    /**
     * Accepts any Number element, such as Integer, Float or Double. Any other type throws
     * ClassCastException.
     */
    private static double value(Object number) {
        return ((Number) number).doubleValue();
    }

    private static class ChartView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float margin;

        ChartView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
            margin = 3 * paint.getTextSize();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (showPieChart) drawPie(canvas);
            else drawLines(canvas);
        }

        // One slice for each category whose total is positive, labelled with the category's name
        private void drawPie(Canvas canvas) {
            double sum = 0;
            for (Object total : amounts)
                if (value(total) > 0) sum += value(total);
            // Nothing is drawn when no total is positive, which also avoids dividing by a zero
            // sum.
            if (sum <= 0) return;
            float radius = Math.min(getWidth(), getHeight()) / 2f - margin;
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            // Canvas angles run clockwise from three o'clock, so -90 starts the first slice at
            // twelve o'clock.
            float start = -90;
            for (int i = 0; i < amounts.size(); i++) {
                double total = value(amounts.get(i));
                if (total <= 0) continue;
                // Each slice's angle is its share of the positive sum, so totals 30 and 10 give
                // 270 and 90 degrees.
                float sweep = (float) (360 * total / sum);
                paint.setColor(COLORS[i % COLORS.length]);
                canvas.drawArc(oval, start, sweep, true, paint);
                // The label is placed at 70% of the radius along the slice's middle angle.
                double middle = Math.toRadians(start + sweep / 2);
                paint.setColor(Color.BLACK);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(labels.get(i) + " " + String.format(Locale.US, "%.2f", total),
                        cx + (float) (Math.cos(middle) * radius * 0.7), cy + (float) (Math.sin(middle) * radius * 0.7), paint);
                start += sweep;
            }
        }

        // The amounts in list order, with the zero line
        private void drawLines(Canvas canvas) {
            if (amounts.isEmpty()) return;
            // Starting min and max at 0 keeps the zero line inside the plot even when all amounts
            // have the same sign.
            double min = 0, max = 0;
            for (Object amount : amounts) {
                min = Math.min(min, value(amount));
                max = Math.max(max, value(amount));
            }
            // The range is 1 when every amount is 0, so the divisions below never divide by zero.
            double range = max - min == 0 ? 1 : max - min;
            float width = getWidth() - 2 * margin, height = getHeight() - 2 * margin;
            // A single amount gets a step of 0 and is drawn at the left margin.
            float step = amounts.size() > 1 ? width / (amounts.size() - 1) : 0;
            paint.setColor(Color.GRAY);
            // y grows downward, so max sits at the top margin and min at the bottom. With min -10
            // and max 30 the range is 40, and the zero line is 30/40, three quarters of the
            // height, down.
            float zeroY = margin + (float) ((max / range) * height);
            canvas.drawLine(margin, zeroY, margin + width, zeroY, paint);
            paint.setTextAlign(Paint.Align.CENTER);
            float lastX = 0, lastY = 0;
            for (int i = 0; i < amounts.size(); i++) {
                double amount = value(amounts.get(i));
                float x = margin + i * step;
                float y = margin + (float) ((max - amount) / range * height);
                paint.setColor(COLORS[0]);
                if (i > 0) canvas.drawLine(lastX, lastY, x, y, paint);
                canvas.drawCircle(x, y, 6, paint);
                paint.setColor(Color.BLACK);
                canvas.drawText(String.format(Locale.US, "%.2f", amount), x, y - 12, paint);
                lastX = x;
                lastY = y;
            }
        }
    }
}
