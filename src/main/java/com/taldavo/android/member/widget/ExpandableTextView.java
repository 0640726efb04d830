package com.taldavo.android.member.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView that shows long text collapsed to a few lines, ending in an ellipsis. Tapping it
 * expands it to the whole text, and tapping again collapses it.
 */
public class ExpandableTextView extends TextView implements View.OnClickListener {

    private static final int DEFAULT_MAX_COLLAPSED_LINES = 4;

    private int maxCollapsedLines = DEFAULT_MAX_COLLAPSED_LINES;
    private boolean collapsed = true;

    public ExpandableTextView(final Context context) {
        this(context, null);
    }

    public ExpandableTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ExpandableTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setEllipsize(TextUtils.TruncateAt.END);
        setOnClickListener(this);
        applyLines();
    }

    /**
     * The number of lines shown while collapsed.
     */
    public void setMaxCollapsedLines(final int maxCollapsedLines) {
        this.maxCollapsedLines = maxCollapsedLines;
        applyLines();
    }

    /**
     * New text starts collapsed.
     */
    @Override
    public void setText(final CharSequence text, final BufferType type) {
        collapsed = true;
        applyLines();
        super.setText(text, type);
    }

    @Override
    public void onClick(final View v) {
        collapsed = !collapsed;
        applyLines();
    }

    private void applyLines() {
        setMaxLines(collapsed ? maxCollapsedLines : Integer.MAX_VALUE);
    }
}
