/*
 * On finger-up, maps the touch point to a character offset in the text layout. If a URLSpan covers
 * that offset, its URL goes to the callback and the event is consumed. All other events, and taps
 * outside links, keep LinkMovementMethod's handling.
 */
package de.elvivio.widget;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Hands a tapped link's URL to a callback instead of opening it.
 */
public class UrlMovementMethod extends LinkMovementMethod {

    public interface OnUrlClickedCallback {
        void onUrlClicked(String url);
    }

    private final OnUrlClickedCallback callback;

    public UrlMovementMethod(OnUrlClickedCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (event.getAction() == MotionEvent.ACTION_UP && layout != null) {
            // Converts the touch point to layout coordinates: subtracting the padding and adding
            // the scroll makes taps on scrolled text map to the right characters.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            // Finds the line from y first, then the offset within that line from x.
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            URLSpan[] spans = buffer.getSpans(offset, offset, URLSpan.class);
            if (spans.length > 0) {
                // If spans overlap at that offset, the first one returned is used.
                callback.onUrlClicked(spans[0].getURL());
                return true;
            }
        }
        // Press and move events, and taps off a link, go to the default handling.
        return super.onTouchEvent(widget, buffer, event);
    }
}
