/*
 * An indeterminate progress bar. The one- and two-argument constructors chain to the
 * three-argument one, which defaults to the platform's large progress-bar style.
 */
package com.taldavo.android.member.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinner shown while a provider is being searched for.
 */
public class ProviderLoadingSpinner extends ProgressBar {

    public ProviderLoadingSpinner(final Context context) {
        this(context, null);
    }

    public ProviderLoadingSpinner(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleLarge);
    }

    public ProviderLoadingSpinner(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This is called after super, so indeterminate mode holds even if attributes or styles
        // passed to super set otherwise.
        setIndeterminate(true);
    }
}
