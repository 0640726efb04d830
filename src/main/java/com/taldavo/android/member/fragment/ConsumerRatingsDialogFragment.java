/*
 * Shows a rating dialog after an engagement and submits the provider and engagement ratings. Two
 * installation flags drive it: one hides the provider rating, the other decides whether rating is
 * optional. When rating is required, the dialog cannot be cancelled, the OK button is hidden, and
 * it sends and closes itself once every shown rating is above zero. Submission replaces any
 * earlier ConsumerRatingsResponderFragment with a new one built from the EngagementInfo argument.
 */
package com.taldavo.android.member.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.AbsAlertDialogFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.LogUtil;

public class ConsumerRatingsDialogFragment extends AbsAlertDialogFragment {

	private static final String ENGAGEMENT_INFO = "engagementInfo";
	
	private static final String LOG_TAG = ConsumerRatingsDialogFragment.class.getName();
	
	/**
	 * Zero means no rating yet. RatingBar changes overwrite these fields, and hasDataToSend reads
	 * them.
	 */
	private int ratingProvider;
	private int ratingEngagement;
	private boolean showProviderRatings;
	private boolean engagementRatingsOptional;
	
	public static ConsumerRatingsDialogFragment newInstance(EngagementInfo engagementInfo) {
		
		ConsumerRatingsDialogFragment f = new ConsumerRatingsDialogFragment();
		
		Bundle args = new Bundle();
		args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MemberAppData memberAppData = MemberAppData.getInstance();
		InstallationConfiguration installationConfiguration = memberAppData.getInstallationConfiguration();
		// Both flags are read once here, before onCreateDialog uses them, so configuration changes
		// while the dialog is open are not seen.
		showProviderRatings = installationConfiguration.isShowProviderRatings();
		engagementRatingsOptional = installationConfiguration.isEngagementRatingsOptional();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(this.getActivity(), R.style.cust_dialog);
		
		if (! engagementRatingsOptional) {
			// A required rating cannot be dismissed with Back or an outside touch, so only
			// sendIfReadyWhenRequired can close it.
			this.setCancelable(false);
		}
			
		dialog.setTitle(R.string.consumer_ratings_description);

		View v = dialog.getLayoutInflater().inflate(R.layout.consumer_ratings_dialog_fragment, null);
		CustomAlertDialogBuilderParams size = new CustomAlertDialogBuilderParams();
		this.sizeDialogView(dialog, v, size);
		
		TextView providerLabel = (TextView)v.findViewById(R.id.consumer_ratings_provider_label);
		RatingBar rbProvider = (RatingBar) v.findViewById(R.id.consumer_ratingbar_provider);
		RatingBar rbEngagement = (RatingBar) v.findViewById(R.id.consumer_ratingbar_engagement);
		Button okButton = (Button)v.findViewById(R.id.consumer_ratings_button_ok);
		
		if (!showProviderRatings) {
			LogUtil.d(LOG_TAG, "not showing provider ratings");
			providerLabel.setVisibility(View.GONE);
			rbProvider.setVisibility(View.GONE);
		}
		
		if (! engagementRatingsOptional) {
			LogUtil.d(LOG_TAG, "ratings required, removing buttons");
			// With the button gone, choosing ratings is the only way to submit when they are
			// required.
			okButton.setVisibility(View.GONE);
		}
		
		rbProvider.setOnRatingBarChangeListener(
				new RatingBar.OnRatingBarChangeListener() {
					
					@Override
					public void onRatingChanged(RatingBar ratingBar, float rating,
							boolean fromUser) {
						// The float rating is truncated, so 3.5 becomes 3.
						ratingProvider = (new Float(rating)).intValue();
						LogUtil.d(LOG_TAG, "provider rating set to " + ratingProvider);
						sendIfReadyWhenRequired();
					}
					
				}
		);
		
		rbEngagement.setOnRatingBarChangeListener(
				new RatingBar.OnRatingBarChangeListener() {

					@Override
					public void onRatingChanged(RatingBar ratingBar, float rating,
							boolean fromUser) {
						ratingEngagement = (new Float(rating)).intValue();
						LogUtil.d(LOG_TAG, "engagement rating set to " + ratingEngagement);
						sendIfReadyWhenRequired();
					}
					
				}
		);
		
		okButton.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						sendConsumerRatings();
						// The dialog closes even when hasDataToSend was false and nothing was
						// sent, so an optional rating can be skipped.
						getDialog().dismiss();
					}
					
				}
		);
		
		return dialog;
	}

	/**
	 * Does nothing in optional mode, where the OK button submits instead. In required mode it
	 * fires on whichever rating change completes the data.
	 */
	private void sendIfReadyWhenRequired() {
		if(! engagementRatingsOptional 
				&& hasDataToSend()) {
			this.sendConsumerRatings();
			getDialog().dismiss();
		}
	}
	
	
	private void sendConsumerRatings() {

		// check if we actually have data we can send first
		if (hasDataToSend()) {

			FragmentManager fm = this.getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			// Any earlier responder with the same tag is removed in the same transaction that adds
			// the new one, so only one stays attached.
			ConsumerRatingsResponderFragment rf = (ConsumerRatingsResponderFragment) fm
			.findFragmentByTag("ConsumerRatingsResponderFragment");
			if (rf != null) {
				ft.remove(rf);
			}

			EngagementInfo engagementInfo = this.getArguments().getParcelable(ENGAGEMENT_INFO);
			
			rf = ConsumerRatingsResponderFragment.newInstance(
					engagementInfo, 
					ratingProvider, 
					ratingEngagement);
			ft.add(rf, "ConsumerRatingsResponderFragment");

			MemberAppData memberAppData = MemberAppData.getInstance();
			EventTrackerCollection eventTrackers = memberAppData.getEventTrackerCollection();
			// Tracking is skipped when either the tracker collection or the engagement info is
			// null, but the request is still committed.
			if (eventTrackers != null && engagementInfo != null) {
				eventTrackers.trackVisitRating(ratingProvider, ratingEngagement);
			}

			ft.commit();
			
			LogUtil.d(LOG_TAG, "sent consumer ratings to server");
			
		} else {
			LogUtil.d(LOG_TAG, "not sending consumer ratings, no data");
		}
	}
	
	/**
	 * Example: with provider ratings shown, provider 4 and engagement 0 give false. With them
	 * hidden, engagement 2 alone gives true, and the provider rating is sent as 0.
	 */
	private boolean hasDataToSend() {
		boolean hasData = true;
		
		if(showProviderRatings) {
			hasData = ratingProvider > 0 && ratingEngagement > 0;
		} else {
			hasData = ratingEngagement > 0;
		}

		return hasData;
	}
	
}
