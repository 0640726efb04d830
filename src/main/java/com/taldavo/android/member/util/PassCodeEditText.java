/*
 * An EditText that starts with empty text and reports a numeric password input type held in its
 * own field.
 */
package com.taldavo.android.member.util;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A class extending EditText needed for the PIN entry fields that require special input types.
 */
public class PassCodeEditText extends EditText {

    int inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER;

    public PassCodeEditText(Context context) {
        super(context);
        this.setText("");
    }

    public PassCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setText("");
    }

    public PassCodeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setText("");
    }

    @Override
    public int getInputType() {
        return inputType;
    }

    @Override
    public void setInputType(int type) {
        // Only the field changes; the superclass is never told, so the value shows only through
        // getInputType.
        inputType = type;
    }

}
