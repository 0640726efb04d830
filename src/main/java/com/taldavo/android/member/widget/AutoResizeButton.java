package com.taldavo.android.member.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

/**
 * A Button that shrinks its text, down to a minimum size, until the text fits within its
 * bounds and its maximum number of lines. The size it starts from is the text size it was given.
 */
public class AutoResizeButton extends Button {

    private static final float DEFAULT_MIN_TEXT_SIZE = 8;

    /**
     * The text size before any shrinking, in pixels.
     */
    private float originalTextSize;
    /**
     * The smallest size the text shrinks to, in scaled pixels.
     */
    private float minTextSize = DEFAULT_MIN_TEXT_SIZE;
    private boolean needsResize;

    public AutoResizeButton(final Context context) {
        this(context, null);
    }

    public AutoResizeButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public AutoResizeButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        originalTextSize = getTextSize();
    }

    public void setMinTextSize(final float minTextSize) {
        this.minTextSize = minTextSize;
        needsResize = true;
        requestLayout();
    }

    @Override
    public void setTextSize(final int unit, final float size) {
        super.setTextSize(unit, size);
        originalTextSize = getTextSize();
        needsResize = true;
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        needsResize = true;
        requestLayout();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        if (changed || needsResize) {
            resizeText();
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Fits the text to the current size. Before the button has been laid out it waits for the
     * layout instead.
     */
    public void resizeText() {
        final int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        final int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width <= 0 || height <= 0) {
            needsResize = true;
            return;
        }
        final CharSequence text = getText();
        final float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minTextSize,
                getResources().getDisplayMetrics());
        final TextPaint paint = new TextPaint(getPaint());
        float size = originalTextSize;
        while (size > minSize && !fits(text, paint, size, width, height)) {
            size = Math.max(size - 1, minSize);
        }
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        needsResize = false;
    }

    private boolean fits(final CharSequence text, final TextPaint paint, final float size, final int width, final int height) {
        paint.setTextSize(size);
        final StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        return layout.getLineCount() <= getMaxLines() && layout.getHeight() <= height;
    }
}
