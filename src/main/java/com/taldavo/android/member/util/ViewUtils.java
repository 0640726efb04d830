package com.taldavo.android.member.util;

import android.view.View;

/**
 * Small helpers for views.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Shows the view when visible is true, otherwise removes it from the layout.
     */
    public static void setVisibleOrGone(final View view, final boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
