/*
 * Manages a growing list of single-line text fields inside a container, one group key per field.
 * Each field gets a watcher that appends a fresh empty field once the last field gets text, and
 * removes a field once it is emptied, so the list keeps one blank field at the end. getGroupKeys
 * reads the fields back, and handleBadGroupKeys marks the fields whose text matches keys reported
 * as bad. Every child of the container is cast to EditText, so the container must hold only these
 * fields.
 */
package com.taldavo.android.member.util;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.taldavo.android.member.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GroupKeyHelper {

    /**
     * @param groupKeys the container holding the group key fields
     * @return the trimmed, non-empty group keys, or null if there are none
     */
    public static String[] getGroupKeys(ViewGroup groupKeys) {

        List<String> keys = new ArrayList<>();

        // Whitespace-only fields are skipped and the rest are stored trimmed; for fields " a ", "
        // " and "b" the result is {"a", "b"}.
        for (int i = 0; i < groupKeys.getChildCount(); i++) {
            EditText child = (EditText) groupKeys.getChildAt(i);
            if (child.getText().toString().trim().length() > 0) {
                keys.add(child.getText().toString().trim());
            }
        }

        // An empty result gives null rather than a zero-length array, so callers must check for
        // null.
        return !keys.isEmpty() ? keys.toArray(new String[keys.size()]) : null;
    }

    public static void addGroupKeyEditText(Context context, ViewGroup groupKeys, String key) {

        EditText et = new EditText(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.interline_margin_form);
        et.setLayoutParams(lp);
        et.setHint(R.string.group_key_placeholderText);
        et.setText(key);
        et.setMaxLines(1);
        et.setSingleLine();
        et.setTextAppearance(context, R.style.TextAppearance_TaldaVo_Medium);

        // The text was set before this watcher is attached, so prefilling a key does not add a new
        // trailing field.
        et.addTextChangedListener(new GroupKeyTextWatcher(context, groupKeys, et));
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        groupKeys.addView(et);
    }

    public static void addGroupKeyEditText(Context context, ViewGroup groupKeys) {

        EditText et = new EditText(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.interline_margin_form);
        et.setLayoutParams(lp);
        et.setHint(R.string.group_key_placeholderText);
        et.setMaxLines(1);
        et.setSingleLine();
        et.setTextAppearance(context, R.style.TextAppearance_TaldaVo_Medium);

        et.addTextChangedListener(new GroupKeyTextWatcher(context, groupKeys, et));
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        groupKeys.addView(et);
    }

    public static void handleBadGroupKeys(Context context, ViewGroup groupKeys, String[] badGroupKeys) {

        for (String badGroupKey : badGroupKeys) {

            // Only the first field matching each bad key gets the error; later fields holding the
            // same key stay unmarked.
            EditText et = findBadGroupKeyViewByKey(context, groupKeys, badGroupKey);

            if (et != null) {
                et.setError(context.getString(R.string.group_key_errorText));
            }
        }
    }

    /**
     * Finds the field whose text matches {@code badGroupKey}, ignoring case.
     *
     * @return the matching field, or null if none matches
     */
    private static final EditText findBadGroupKeyViewByKey(Context context, ViewGroup groupKeys, String badGroupKey) {

        Locale supportedLocale = Utils.getSupportedLocale(context);

        for (int i = 0; i < groupKeys.getChildCount(); i++) {
            // The field text is trimmed but badGroupKey is not, so a bad key with surrounding
            // spaces never matches.
            EditText et = (EditText) groupKeys.getChildAt(i);

            // Both sides are upper-cased in the app's supported locale, so the match ignores case.
            if (et.getText().toString().trim().toUpperCase(supportedLocale)
                    .equals(badGroupKey.toUpperCase(supportedLocale))) {

                return et;

            } else if (i == 0) {

                // When the first field does not match, focus is requested on it, whatever the
                // later fields hold.
                et.requestFocus();
            }
        }

        return null;
    }

    /**
     * Adds a new empty field once the last one is filled in, and removes a field once it is emptied.
     */
    private static class GroupKeyTextWatcher implements TextWatcher {

        /**
         * Becomes true once this field has held text, so a field that was never filled is not
         * removed when its text is empty.
         */
        private boolean bInitialized = false;
        private Context context;
        private ViewGroup groupKeys;
        private EditText view;

        public GroupKeyTextWatcher(Context context, ViewGroup groupKeys, EditText view) {

            this.context = context;
            this.groupKeys = groupKeys;
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (s.length() > 0) {
                bInitialized = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

            int count = groupKeys.getChildCount();
            // Compares against the last child, not this field: typing in an earlier field adds
            // nothing while a blank field is still last.
            EditText last = (EditText) groupKeys.getChildAt(count - 1);

            if (s.length() > 0) {
                if (last.getText().length() > 0) {
                    addGroupKeyEditText(context, groupKeys);
                }

            } else {
                // At least one field always remains; after removal, focus moves to the child that
                // now sits at the removed field's index.
                if (count > 1 && bInitialized) {
                    int idx = groupKeys.indexOfChild(view);
                    groupKeys.removeView(view);
                    groupKeys.getChildAt(idx).requestFocus();
                }
            }
        }
    }

}
