/*
 * Shows a disclaimer, or a legal entity's text when one is supplied, in a styled dialog. The
 * factory methods store one or both objects in the arguments, and onCreate reads them back. Title
 * and body come from the legal entity whenever it is present, and from the disclaimer otherwise.
 * The body is HTML, rendered in a WebView inside the terms-of-use layout, and each time the dialog
 * starts or is shown again, the screen is reported to the app's event trackers if any are set.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.entities.provider.info.LegalEntity;
import com.taldavo.android.member.tracking.EventTrackerCollection;

/**
 * Show Disclaimer in a dialog fragment
 */
public class ShowDisclaimerDialogFragment extends DialogFragment {

    /**
     * Argument keys for the two parcelables.
     */
    private static final String DISCLAIMER = "disclaimer";
    private static final String LEGAL_ENTITY = "legalEntity";

    private Disclaimer disclaimer;
    private LegalEntity legalEntity;

    /**
     * Disclaimer only: LEGAL_ENTITY is then absent, and legalEntity reads back as null.
     */
    public static ShowDisclaimerDialogFragment newInstance(Disclaimer disclaimer) {
        ShowDisclaimerDialogFragment fragment = new ShowDisclaimerDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(DISCLAIMER, disclaimer);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * With a legal entity, its title and content are shown instead of the disclaimer's.
     */
    public static ShowDisclaimerDialogFragment newInstance(Disclaimer disclaimer, LegalEntity legalEntity) {
        ShowDisclaimerDialogFragment fragment = new ShowDisclaimerDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(DISCLAIMER, disclaimer);
        args.putParcelable(LEGAL_ENTITY, legalEntity);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        disclaimer = (Disclaimer) getArguments().getParcelable(DISCLAIMER);
        // Null when the single-argument factory was used, which switches every choice below to the
        // disclaimer.
        legalEntity = (LegalEntity) getArguments().getParcelable(LEGAL_ENTITY);

        // Set in onCreate so the style is already in place when onCreateDialog builds the dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.cust_dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // For a legal entity the window title is a fixed string resource, while the header inside
        // the body uses the entity's own title.
        dialog.setTitle(legalEntity != null ? getString(R.string.legal_entity_nopp_title) : disclaimer.getTitle());
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String title;
        if (legalEntity != null) {
            title = legalEntity.getTitle();
        } else {
            title = disclaimer.getTitle();
        }

        String content = legalEntity != null ? legalEntity.getContent() : disclaimer.getContent();

        View view = inflater.inflate(R.layout.terms_of_use, container, false);
        LinearLayout disclaimerLayout = (LinearLayout) view.findViewById(R.id.terms_of_use_disclaimers);
        // Inflated without attaching, then added at the end so it joins the layout's disclaimer
        // list.
        View disclaimerView = inflater.inflate(R.layout.disclaimer, disclaimerLayout, false);
        TextView headerTextView = (TextView) disclaimerView.findViewById(R.id.disclaimer_header);
        headerTextView.setText(title);

        WebView webView = (WebView) disclaimerView.findViewById(R.id.disclaimer_content);
        // Content is rendered as HTML with UTF-8 encoding, as it is: a '%' or '#' in it is text.
        webView.loadDataWithBaseURL(null, content, "text/html;charset=UTF-8", "UTF-8", null);

        disclaimerLayout.addView(disclaimerView);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen is tracked unless the dialog is hidden; its window is not attached yet on the
        // first show. onHiddenChanged covers later re-shows, so each appearance is counted once.
        // Tracking is skipped when no tracker collection exists.
        if (!isHidden()) {
            MemberAppData memAppData = MemberAppData.getInstance();
            EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
            if (eventTrackers != null) {
                eventTrackers.trackScreen(this);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Only the change back to visible is tracked.
        if (!hidden) {
            MemberAppData memAppData = MemberAppData.getInstance();
            EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
            if (eventTrackers != null) {
                eventTrackers.trackScreen(this);
            }

        }
    }
}
