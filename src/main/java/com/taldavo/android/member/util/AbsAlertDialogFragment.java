/*
 * Gives dialog fragments a helper that sets a dialog's content and widens it to a share of the
 * display width.
 */
package com.taldavo.android.member.util;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.taldavo.android.member.R;

public abstract class AbsAlertDialogFragment extends DialogFragment {

	private static final String LOG_TAG = AbsAlertDialogFragment.class.getName();

	/**
	 * The first setContentView attaches dialogBody so that its layout params exist to be cast and
	 * edited. The width is then the display width times the tablet or phone scale, truncated: for
	 * example, 1080 px at 0.85 gives 918.
	 */
	protected void sizeDialogView(final Dialog dialog, final View dialogBody, final CustomAlertDialogBuilderParams params) {
		dialog.setContentView(dialogBody);
        final DisplayMetrics metrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int windowWidth = metrics.widthPixels;
        LogUtil.d(LOG_TAG, "dialog window width: " + windowWidth);

        final FrameLayout.LayoutParams dialogParams = (FrameLayout.LayoutParams)dialogBody.getLayoutParams();
        // dialog width is a fraction of the window width, scaled differently for tablets and phones
        final boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            dialogParams.width = (int)(windowWidth * params.getWidthScalingTablet());
        } else {
            dialogParams.width = (int)(windowWidth * params.getWidthScalingPhone());
        }

        // Setting the content a second time applies the edited width.
        dialog.setContentView(dialogBody, dialogParams);
	}

}
