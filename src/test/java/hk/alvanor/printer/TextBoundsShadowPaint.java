package hk.alvanor.printer;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * Robolectric's legacy graphics leave text bounds empty, which would give text previews a width of
 * 0: this measures them from measureText and the text size.
 */
@Implements(Paint.class)
public class TextBoundsShadowPaint extends ShadowPaint {
    @Implementation
    protected void getTextBounds(String text, int start, int end, Rect bounds) {
        bounds.set(0, 0, (int) Math.ceil(measureText(text, start, end)), (int) Math.ceil(getTextSize()));
    }
}
