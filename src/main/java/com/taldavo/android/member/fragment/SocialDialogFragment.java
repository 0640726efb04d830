/*
 * Shows a dialog inviting the user to rate the app or share a link and text taken from the WrapUp
 * passed to newInstance. onCreateDialog reads that WrapUp back from the arguments, inflates the
 * layout, wires each button and hides the buttons whose feature is off. Both share buttons log an
 * event through the app's event tracker before opening the Facebook share dialog or the tweet
 * composer. The close button finishes the host activity.
 */
package com.taldavo.android.member.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.tracking.EventTracker;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.ViewUtils;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.MalformedURLException;
import java.net.URL;

public class SocialDialogFragment extends DialogFragment {

    /**
     * Bundle key under which newInstance stores the WrapUp that onCreateDialog reads back.
     */
    private static final String KEY_WRAPUP = "SocialDialogFragment:WrapUp";

    public static SocialDialogFragment newInstance(final WrapUp wrapUp) {

        SocialDialogFragment socialDF = new SocialDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_WRAPUP, wrapUp);
        socialDF.setArguments(args);
        return socialDF;
    }

    @Override
    public void onAttach(final Activity activity) {

        super.onAttach(activity);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The WrapUp is final so the click listeners below can read it; it is used without a null
        // check further down, so newInstance needs a non-null value.
        final WrapUp wrapUp = getArguments().getParcelable(KEY_WRAPUP);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View contentView = inflater.inflate(R.layout.fragment_social_dialog, null);
        alertDialogBuilder.setView(contentView);
        TextView text1 = (TextView) contentView.findViewById(R.id.fragment_social_dialog_text1);
        String appName = getString(R.string.app_name);
        // The app name is substituted into the invitation text resource.
        text1.setText(getString(R.string.fragment_share_dialog_love_app, appName));
        Button rateAppButton = (Button) contentView.findViewById(R.id.fragment_social_dialog_rate);
        Button facebookButton = (Button) contentView.findViewById(R.id.fragment_social_dialog_facebook);
        Button twitterButton = (Button) contentView.findViewById(R.id.fragment_social_dialog_twitter);
        final EventTracker eventTracker = MemberAppData.getInstance().getEventTrackerCollection();

        rateAppButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // The store URI resource is formatted with this app's package name.
                String uri = getString(R.string.google_play_market_uri, getActivity().getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // The rate_app flag goes into preferences named after the package; commit writes
                // it synchronously before the store screen opens.
                SharedPreferences pref = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                // remember that the user chose to rate the app
                pref.edit().putBoolean("rate_app", true).commit();
                startActivity(intent);
            }
        });
        facebookButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                eventTracker.trackShareFacebook();
                ShareDialog shareDialog = new ShareDialog(getActivity());
                // The link and description are taken from the WrapUp as they are.
                ShareLinkContent shareLinkContent = new ShareLinkContent.Builder().setContentUrl(
                        Uri.parse(wrapUp.getSocialMediaLink())).setContentDescription(wrapUp.getSocialMediaText()).build();
                shareDialog.show(shareLinkContent);
            }
        });
        twitterButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                eventTracker.trackShareTwitter();
                try {
                    final TweetComposer.Builder builder = new TweetComposer.Builder(getActivity());
                    // Text and link are each added only when present, so a tweet can carry either
                    // one alone.
                    if (wrapUp.getSocialMediaText() != null) {
                        builder.text(wrapUp.getSocialMediaText());
                    }
                    if (wrapUp.getSocialMediaLink() != null) {
                        // new URL throws MalformedURLException for a link it cannot parse; that
                        // exception and the two others caught below are logged, and the composer
                        // is not shown.
                        builder.url(new URL(wrapUp.getSocialMediaLink()));
                    }
                    builder.show();
                } catch (MalformedURLException ex) {
                    LogUtil.e(SocialDialogFragment.class.getSimpleName(), ex.getMessage(), ex);
                } catch (IllegalArgumentException ex) {
                    LogUtil.e(SocialDialogFragment.class.getSimpleName(), ex.getMessage(), ex);
                } catch (NullPointerException ex) {
                    LogUtil.e(SocialDialogFragment.class.getSimpleName(), ex.getMessage(), ex);
                }
            }
        });
        // The rate button depends only on a boolean resource; the Facebook button also needs the
        // SDK initialised, while the Twitter button needs only the WrapUp's social flag.
        ViewUtils.setVisibleOrGone(rateAppButton, getResources().getBoolean(R.bool.rate_app));
        ViewUtils.setVisibleOrGone(facebookButton, wrapUp.isSocialMediaEnabled() && FacebookSdk.isInitialized());
        ViewUtils.setVisibleOrGone(twitterButton, wrapUp.isSocialMediaEnabled());

        alertDialogBuilder.setNegativeButton(getString(R.string.misc_close), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Closing the dialog finishes the whole host activity, not just the dialog.
                getActivity().finish();
            }
        });
        return alertDialogBuilder.create();
    }
}
