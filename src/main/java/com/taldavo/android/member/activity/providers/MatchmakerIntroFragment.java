/*
 * Shows the matchmaker intro with a header naming the specialty from its arguments, plus a start
 * button. Tapping the button calls startMatchmaker on the hosting activity when limited-bandwidth
 * video is allowed or Wi-Fi is connected. Otherwise it shows a dialog saying Wi-Fi is required.
 */
package com.taldavo.android.member.activity.providers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.EngagementUtils;
import com.taldavo.android.member.util.Utils;

public class MatchmakerIntroFragment extends TrackingFragment {

	private static final String ONDEMAND_SPECIALTY = "onDemandSpecialty";
	private static final String WIFI_REQUIRED_TAG = "matchmakerWifiRequiredDialog";

	public interface MatchmakerStarterListener {
		public void startMatchmaker();
	}

	/**
	 * The hosting activity must implement MatchmakerStarterListener, or this cast throws
	 * ClassCastException.
	 */
	public MatchmakerStarterListener getListener() {
		return (MatchmakerStarterListener) getActivity();
	}

	/**
	 * Stores the specialty in the arguments bundle so it survives fragment recreation and can be
	 * read back in onCreateView.
	 */
	public static MatchmakerIntroFragment newInstance(final OnDemandSpecialty specialty) {
		final Bundle bunny = new Bundle();
		bunny.putParcelable(ONDEMAND_SPECIALTY, specialty);
		final MatchmakerIntroFragment fraggy = new MatchmakerIntroFragment();
		fraggy.setArguments(bunny);
		return fraggy;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.matchmaker_intro_fragment, container, false);

		final View button = view.findViewById(R.id.matchmaker_intro_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (EngagementUtils.isAllowLimitedBandwidthVideo() || Utils.isWifiConnected(getActivity())) {
					getListener().startMatchmaker();
				} else {
					// show the dialog explaining they need wi-fi for
					// video visits
					CustomAlertDialogFragment.showSimpleDialog(getActivity(),
							WIFI_REQUIRED_TAG, R.string.provider_details_wifi_required);
				}
			}
		});

		// newInstance must be given a non-null specialty, since getName is called on it for the
		// header.
		final OnDemandSpecialty specialty = getArguments().getParcelable(ONDEMAND_SPECIALTY);

		final TextView header = (TextView) view.findViewById(R.id.matchmaker_intro_header_text);
		header.setText(getString(R.string.matchmaker_intro_header, specialty.getName()));

		return view;
	}

}
