package de.elvivio.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives the TextViews of a view tree the framework's typeface, keeping their style. No font is
 * configured, so that is the platform default; the app switches it off.
 */
public class FontManager {

    private static final FontManager instance = new FontManager();

    private boolean enabled = true;

    public static FontManager getInstance() {
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void overrideFonts(Context context, View root) {
        if (!enabled || root == null) {
            return;
        }
        if (root instanceof TextView) {
            Typeface current = ((TextView) root).getTypeface();
            ((TextView) root).setTypeface(Typeface.DEFAULT, current == null ? Typeface.NORMAL : current.getStyle());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                overrideFonts(context, ((ViewGroup) root).getChildAt(i));
            }
        }
    }
}
