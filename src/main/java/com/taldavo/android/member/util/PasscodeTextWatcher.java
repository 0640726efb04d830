/*
 * Moves focus from one passcode field to the next once a field gets text, and on the last field
 * reports completion through a listener instead. Each watcher holds its next field and whether it
 * is the last.
 */
package com.taldavo.android.member.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * A custom TextWatcher to take care of automatically traversing focus between passcode entry views.
 */
public class PasscodeTextWatcher implements TextWatcher {

    protected static final String LOG_TAG = PasscodeTextWatcher.class.getName();
    private OnPasscodeFinishListener mPCFinishHandler = null;
    private EditText nextView = null;
    private Boolean isLast = false;

    /**
     * v is cast to EditText; a null v leaves nextView null, which works only when last is true.
     */
    public PasscodeTextWatcher(View v, Boolean last) {
        if (v != null) {
            nextView = (EditText) v;

        }
        isLast = last;
    }

    @Override
    public void afterTextChanged(Editable s) {
        LogUtil.v(LOG_TAG, "after Text changed");
        // Deleting text leaves focus where it is, since only a non-empty result acts.
        if (s.length() > 0) {
            LogUtil.v(LOG_TAG, "Text Entered, Requesting Focus on nextView");

            if (!isLast) {
                nextView.requestFocus();
            } else {
                // setmPCFinishHandler must have been called before a digit lands in the last
                // field.
                mPCFinishHandler.onLastDigitEntered();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        LogUtil.v(LOG_TAG, "beforeText changed");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        LogUtil.v(LOG_TAG, "onText changed");
    }

    public void setmPCFinishHandler(OnPasscodeFinishListener mPCFinishHandler) {
        this.mPCFinishHandler = mPCFinishHandler;
    }

    /**
     * The interface for when a User finishes entering the last passcode digit
     */
    public interface OnPasscodeFinishListener {
        void onLastDigitEntered();
    }

}
