/*
 * Base for dialog fragments that fill the screen on phones and take part of the display width on
 * tablets, decided by the isTablet boolean resource. onCreateDialog builds a dialog without a
 * title, using the full-screen style only on phones. resizeDisplay sets the window size after the
 * view is created and again on each configuration change. Subclasses supply the content through
 * onCreateView.
 */
package com.taldavo.android.member.fragment;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Space;

import com.taldavo.android.member.R;

public abstract class FullScreenDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //
        // We want to control the width of the dialog so this method is overridden.
        // If on a phone, we want a full screen dialog, so set the custom style;
        // on tablets we will control the size, so don't set the custom theme.
        //
        boolean isPhone = !getResources().getBoolean(R.bool.isTablet);

        Dialog dialog;
        if (isPhone) {
            dialog = new Dialog(getActivity(), R.style.FullScreenDialog);
        } else {
            dialog = new Dialog(getActivity());
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A Space placeholder gives the dialog a content view, while the real layout comes from
        // the subclass's onCreateView.
        Space space = new Space(getActivity());
        dialog.setContentView(space);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //
        // Set the dialog size/layout
        //
        resizeDisplay();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs again so a rotation picks the width multiplier for the new orientation.
        resizeDisplay();
    }

    private void resizeDisplay() {
        boolean isPhone = !getResources().getBoolean(R.bool.isTablet);
        Window window = getDialog().getWindow();

        if (isPhone) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } else {
            final Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Tablet width is 75% of the display in portrait and 60% in landscape. For a
            // 1600-pixel-wide display in landscape that is (int)(1600*0.60) = 960 pixels, and the
            // height wraps the content.
            double windowWidthMultiplier = 0.75;
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                windowWidthMultiplier = 0.60;
            }
            window.setLayout((int)(size.x*windowWidthMultiplier), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Nullable
    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
