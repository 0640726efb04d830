/*
 * The outer class has no members of its own and only holds the nested dialog fragment. newInstance
 * stores the disclaimer array in the fragment arguments, which survive recreation. onCreateView
 * reads the array back and adds one header and web view row per disclaimer to the terms_of_use
 * container. onCreate sets the dialog style before onCreateDialog builds the dialog and gives it
 * its title.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.engagement.Disclaimer;

/**
 * The disclaimers a member accepts before a visit: holds the dialog that shows them.
 */
public class ShowDisclaimersActivity {

    /**
     * Shows each of the disclaimers, title and text, one below the other in a dialog.
     */
    public static class ShowDisclaimersDialogFragment extends DialogFragment {

        /**
         * The argument key shared by newInstance and onCreateView.
         */
        private static final String DISCLAIMERS = "disclaimers";

        public static ShowDisclaimersDialogFragment newInstance(Disclaimer[] disclaimers) {
            ShowDisclaimersDialogFragment fragment = new ShowDisclaimersDialogFragment();
            Bundle args = new Bundle();
            args.putParcelableArray(DISCLAIMERS, disclaimers);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A DialogFragment style takes effect only if it is set before the dialog is created,
            // which is why it is set here in onCreate.
            setStyle(DialogFragment.STYLE_NORMAL, R.style.cust_dialog);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.setTitle(R.string.show_disclaimers_title);
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.terms_of_use, container, false);
            LinearLayout disclaimerLayout = (LinearLayout) view.findViewById(R.id.terms_of_use_disclaimers);
            // Relies on the arguments that newInstance stored; an empty array leaves the container
            // with no rows.
            for (Parcelable item : getArguments().getParcelableArray(DISCLAIMERS)) {
                Disclaimer disclaimer = (Disclaimer) item;
                // The row is inflated with the container as parent so it gets layout params, but
                // it is not attached yet, so addView below adds it exactly once.
                View disclaimerView = inflater.inflate(R.layout.disclaimer, disclaimerLayout, false);
                TextView headerTextView = (TextView) disclaimerView.findViewById(R.id.disclaimer_header);
                headerTextView.setText(disclaimer.getTitle());
                WebView webView = (WebView) disclaimerView.findViewById(R.id.disclaimer_content);
                // The content is loaded as UTF-8 HTML text, with no base URL and no history URL.
                webView.loadDataWithBaseURL(null, disclaimer.getContent(), "text/html;charset=UTF-8", "UTF-8", null);
                disclaimerLayout.addView(disclaimerView);
            }
            return view;
        }
    }
}
