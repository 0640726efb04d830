/*
 * Shows an intro screen for an on-demand specialty, then hands off to StartVisitActivity. The
 * specialty travels as a parcelable intent extra into MatchmakerIntroFragment. When that fragment
 * calls startMatchmaker, a view-less MemberDependentResponderFragment is added. Its
 * onExistingDependentsRetrieved callback opens the visit with the specialty and dependents and
 * finishes this activity.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.fragment.MemberDependentResponderFragment;

/**
 * An activity to show some info about the matchmaker before starting it
 * 
 */
public class MatchmakerIntroActivity extends BaseApplicationFragmentActivity implements
		MemberDependentResponderFragment.OnExistingDependentListener,
		MatchmakerIntroFragment.MatchmakerStarterListener {

	private static final String ONDEMAND_SPECIALTY = "onDemandSpecialty";

	/**
	 * Builds the launch intent under the same extra key that onCreate and
	 * onExistingDependentsRetrieved read back.
	 */
	public static Intent makeIntent(final Context context, final OnDemandSpecialty onDemandSpecialty) {
		final Intent intent = new Intent(context, MatchmakerIntroActivity.class);
		intent.putExtra(ONDEMAND_SPECIALTY, onDemandSpecialty);
		return intent;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (this.getSupportActionBar() != null) {
			this.getSupportActionBar().setDisplayShowHomeEnabled(false);
		}

		// On recreation the fragment manager restores the existing intro fragment, so the fragment
		// is added only on first creation to avoid stacking two.
		if (savedInstanceState == null) {
			final OnDemandSpecialty onDemandSpecialty = getIntent().getParcelableExtra(
					ONDEMAND_SPECIALTY);
			final FragmentManager fm = this.getSupportFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();
			final Fragment fragment = MatchmakerIntroFragment.newInstance(onDemandSpecialty);
			ft.add(android.R.id.content, fragment);
			ft.commit();
		}
	}

	@Override
	public void startMatchmaker() {
		// we'll get the patient's information (if any) before starting up
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		final MemberDependentResponderFragment responder = MemberDependentResponderFragment.newInstance();
		// Added by tag with no container, so it has no view; it only fetches dependents and
		// reports them back through OnExistingDependentListener.
		ft.add(responder, "ExistingDependentResponderFragment");
		ft.commit();
	}

	@Override
	public void onExistingDependentsRetrieved(final Dependents dependents) {
		final OnDemandSpecialty onDemandSpecialty = getIntent().getParcelableExtra(
				ONDEMAND_SPECIALTY);
		final Intent intent = StartVisitActivity.makeIntent(this, onDemandSpecialty, dependents);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		// Finishing drops the intro from the back stack, so backing out of the visit screen does
		// not return here.
		finish();

	}
}
