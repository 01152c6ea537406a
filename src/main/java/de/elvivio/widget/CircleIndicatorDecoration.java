/*
 * Reserves a strip below every item and draws dots over the list, one per adapter item, centred
 * near the bottom edge of the RecyclerView. The active dot is the first completely visible item,
 * falling back to the first partly visible one. With a layout manager other than
 * LinearLayoutManager, no dot is active.
 */
package de.elvivio.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws one dot per item below a horizontal list, the dot of the current item in the active colour.
 */
public class CircleIndicatorDecoration extends RecyclerView.ItemDecoration {

    /**
     * Values in dp, multiplied by the display density where they are used.
     */
    private static final float RADIUS_DP = 4, SPACING_DP = 12, HEIGHT_DP = 24;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int colorActive = 0xDE000000;
    private final int colorInactive = 0x42000000;

    public void setColorActive(@ColorInt int color) {
        colorActive = color;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Applied to each item, so in a horizontal row every item leaves HEIGHT_DP free
        // underneath, and the dots fill that strip.
        outRect.bottom = Math.round(HEIGHT_DP * parent.getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        // With no adapter or no items, nothing is drawn.
        if (count == 0) return;
        int active = RecyclerView.NO_POSITION;
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            active = layoutManager.findFirstCompletelyVisibleItemPosition();
            // During a swipe no item may be fully visible, so the first partly visible item marks
            // the dot instead.
            if (active == RecyclerView.NO_POSITION) active = layoutManager.findFirstVisibleItemPosition();
        }
        float density = parent.getResources().getDisplayMetrics().density;
        float spacing = SPACING_DP * density;
        // Example: width 1080 px, density 3, 5 items gives spacing 36 and span 4 × 36 = 144. The
        // first dot sits at x = (1080 - 144) / 2 = 468 and the last at 612, centred on 540.
        float x = (parent.getWidth() - (count - 1) * spacing) / 2;
        // Centres the dots vertically in the reserved strip: height minus half of 24 dp, which is
        // 36 px at density 3.
        float y = parent.getHeight() - HEIGHT_DP * density / 2;
        for (int i = 0; i < count; i++, x += spacing) {
            paint.setColor(i == active ? colorActive : colorInactive);
            canvas.drawCircle(x, y, RADIUS_DP * density, paint);
        }
    }
}
