/*
 * Lets the user confirm or enter insurance details before continuing, by embedding a
 * HealthPlanFragment child that holds the form and its validation. The child's user-visible hint
 * doubles as the flag for whether the form is in use: continue only validates and reads the form
 * while it is true. When the passed subscription lacks a health plan or subscriber id, three
 * exclusive choices (have, no, skip) are shown, and checkText keeps the check marks, form
 * visibility and child hint in step. The choice survives recreation through the saved-state
 * bundle. Continue hands the form's subscription, or an empty one, to the host activity's
 * listener.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.healthplan.HealthPlanFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;

/**
 * Fragment container for the {@link HealthPlanFragment} when it should confirm the viewing of insurance
 *
 */
public class ReviewInsuranceFragment extends TrackingFragment {

    private static final String MATCH_MAKER_FLOW = "matchMakerFlow";
    private static final String IS_DEPENDENT = "isDependent";
    private static final String SUBSCRIPTION = "subscription";
    /**
     * Set in onAttach from the host activity when it implements ReviewInsuranceListener; if the
     * cast fails the exception is caught and this stays null.
     */
    ReviewInsuranceListener reviewInsuranceListener;

    /**
     * Takes focus at the start of every continue click, moving it off the form's fields before
     * validation runs.
     */
    private EditText hiddenFieldText;
    private HealthPlanFragment fragment;

    private Button continueBtn;
    private View healthPlanFragmentView;

    private CheckedTextView haveInsuranceCheckedTextView;
    private CheckedTextView noInsuranceCheckedTextView;
    private CheckedTextView skipInsuranceCheckedTextView;

    /**
     * Last option the user picked; null until one is chosen, and only a non-null value is written
     * to the saved state.
     */
    private CheckedTextMode checkedTextMode = null;
    private static final String CHECKED_TEXT_MODE = "checkedTextMode";

    /**
     * HAVE shows the health plan form and sets the child's hint to true; NO and SKIP hide the form
     * and clear the hint.
     */
    private enum CheckedTextMode {
        HAVE, NO, SKIP
    }



	/**
	 * Creates a new ReviewInsuranceFragment with subscription details to display
	 *
	 * @param subscription the Subscription to display details for
     * @param isDependent whether or not the user has selected a dependent
     * @param matchMakerFlow whether or not the fragment is shown in the match maker flow
	 * @return a ReviewInsuranceFragment
	 */
	public static ReviewInsuranceFragment newInstance(Subscription subscription, boolean isDependent, boolean matchMakerFlow) {
		// The subscription and both flags travel in the arguments bundle so they are still there
		// when the system recreates the fragment.
		ReviewInsuranceFragment fragment = new ReviewInsuranceFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(SUBSCRIPTION, subscription);
        bundle.putBoolean(IS_DEPENDENT, isDependent);
        bundle.putBoolean(MATCH_MAKER_FLOW, matchMakerFlow);
		fragment.setArguments(bundle);
		return fragment;
	}




    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The listener is the activity itself, so the host must implement
            // ReviewInsuranceListener for continue to report a result.
            reviewInsuranceListener = (ReviewInsuranceFragment.ReviewInsuranceListener) activity;
        } catch (ClassCastException e) {
        }
    }



    /**
     * Builds the screen, attaches or recovers the child form, and wires continue plus, without a
     * complete subscription, the three insurance choices.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.review_insurance_title);
        final View view = inflater.inflate(R.layout.review_insurance, container, false);
        final FragmentManager fm = getFragmentManager();

        final Subscription subscription = (Subscription) getArguments().getParcelable(SUBSCRIPTION);
        boolean isDependent = getArguments().getBoolean(IS_DEPENDENT);
        boolean matchMakerFlow = getArguments().getBoolean(MATCH_MAKER_FLOW);
        final MemberAppData memberAppData = MemberAppData.getInstance();
        // if we have a healthplan and a subscription id, then we're good to go
        final boolean hasHp = subscription != null && subscription.getHealthPlan() != null && subscription.getSubscriberId() != null;
        // On first creation the child is added; after recreation the fragment manager has already
        // restored it, so it is looked up by container id rather than added twice.
        if (savedInstanceState == null) {
            final FragmentTransaction ft = fm.beginTransaction();
            fragment = HealthPlanFragment.newInstance(subscription,isDependent);
            ft.add(R.id.health_plan_fragment, fragment);
            ft.commit();
        } else {
            fragment = (HealthPlanFragment) fm.findFragmentById(R.id.health_plan_fragment);
        }
        // Defaults to showing the form, which is what the complete-subscription path keeps; the
        // chooser path below overrides it with false or the restored choice.
        fragment.setUserVisibleHint(true);

        if (matchMakerFlow) {
            ImageView engagementTimeLineImage = (ImageView) view.findViewById(R.id.engagement_timeline_image);
            engagementTimeLineImage.setImageResource(R.drawable.img_intaketimeline_oncall_step4);
        }

        hiddenFieldText = (EditText) view.findViewById(R.id.review_insurance_hidden_field);
        final TextView selectInsuranceHeader = (TextView) view.findViewById(R.id.review_insurance_select_insurance_header);
        TextView reviewInsuranceLabel = (TextView) view.findViewById(R.id.review_insurance_label);
        if (isDependent) {
            reviewInsuranceLabel.setText(R.string.review_insurance_dependent_label);
        }
        continueBtn = (Button) view.findViewById(R.id.review_insurance_btnContinue);

        // The correction note with the support phone number appears only when member info exists
        // and reports isHP.
        if(memberAppData.getMemberInfo() != null && memberAppData.getMemberInfo().isHP()) {
            TextView correctionTextView = (TextView) view.findViewById(R.id.review_insurance_correction_text);
            String correctionText = getString(R.string.review_insurance_correction, MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber());
            correctionTextView.setText(correctionText);
            correctionTextView.setVisibility(View.VISIBLE);
        }

        continueBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hiddenFieldText.requestFocus();
                // no option selected: ask the user to choose one
                if (! (fragment.getUserVisibleHint() || noInsuranceCheckedTextView.isChecked() || skipInsuranceCheckedTextView.isChecked())) {
                    CustomAlertDialogFragment.showSimpleDialog(getActivity(), "nothingCheckedError", R.string.review_insurance_choose_option_error);
                }
                // if we're submitting and its an invalid insurance id, return.
                else if ((! fragment.getUserVisibleHint() || fragment.validateSubscriberId())
                        && (! fragment.getUserVisibleHint() || fragment.validateSubscriberSuffix())
                        && (! fragment.getUserVisibleHint() || fragment.validatePrimarySubscriberDob())) {
                    // we only allow empty hp info if we haven't explicitly checked "have insurance" or we have valid hp info
                    final boolean allowBlankHp = (haveInsuranceCheckedTextView == null || !haveInsuranceCheckedTextView.isChecked()) || hasHp;
                    if (fragment.getUserVisibleHint() && ! fragment.isHealthPlanInfoValid(allowBlankHp)) {
                        fragment.displayHealthPlanInfoErrors();
                    } else {
                        // With the form hidden (no or skip chosen) an empty Subscription is sent
                        // instead of the form's contents.
                        final Subscription insurance = fragment.getUserVisibleHint() ? fragment.getSubscription() : new Subscription();
                        reviewInsuranceListener.onReviewInsuranceContinue(insurance);
                    }
                }
            }
        });


        // Without a complete subscription the plain label is replaced by a header and three
        // choices, and the form starts hidden until "have insurance" is picked.
        if (!hasHp) {
            healthPlanFragmentView = view.findViewById(R.id.health_plan_fragment);
            final View noInsuranceView = view.findViewById(R.id.review_insurance_no_insurance_form);
            final View skipInsuranceView = view.findViewById(R.id.review_insurance_skip_insurance_form);
            haveInsuranceCheckedTextView = (CheckedTextView) view.findViewById(R.id.review_insurance_have_insurance_check);
            noInsuranceCheckedTextView = (CheckedTextView) view.findViewById(R.id.review_insurance_no_insurance_check);
            skipInsuranceCheckedTextView = (CheckedTextView) view.findViewById(R.id.review_insurance_skip_insurance_check);

            selectInsuranceHeader.setVisibility(View.VISIBLE);
            reviewInsuranceLabel.setVisibility(View.GONE);
            noInsuranceView.setVisibility(View.VISIBLE);
            skipInsuranceView.setVisibility(View.VISIBLE);
            haveInsuranceCheckedTextView.setVisibility(View.VISIBLE);
            // Dependents get their own wording for all three choices, matching the dependent label
            // set above.
            if (isDependent) {
                haveInsuranceCheckedTextView.setText(R.string.review_insurance_dependent_have_insurance);
                noInsuranceCheckedTextView.setText(R.string.review_insurance_dependent_no_insurance);
                skipInsuranceCheckedTextView.setText(R.string.review_insurance_dependent_skip_insurance);
            }

            CheckedTextMode mode = null;
            // The saved choice is read only on recreation; on first display mode stays null.
            if (savedInstanceState != null) {
                mode = (CheckedTextMode) savedInstanceState.getSerializable(CHECKED_TEXT_MODE);
            }
            // With no choice yet the form is hidden and the hint cleared, so continue shows the
            // choose-an-option error until the user picks one.
            if (mode == null) {
                healthPlanFragmentView.setVisibility(View.GONE);
                fragment.setUserVisibleHint(false);
            } else {
                // Reapplies the restored choice, which also restores the form's visibility and the
                // child's hint.
                checkText(mode);
            }


            haveInsuranceCheckedTextView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    checkText(CheckedTextMode.HAVE);
                }
            });
            noInsuranceCheckedTextView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    checkText(CheckedTextMode.NO);
                }
            });
            skipInsuranceCheckedTextView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    checkText(CheckedTextMode.SKIP);
                }
            });
        }
        return view;
    }



    /**
     * Makes the three choices exclusive by checking only the one matching mode, shows the form
     * only for HAVE and mirrors that in the child's hint, recording mode for saving. The null
     * guards let it run when the chooser views were never looked up. For NO and SKIP the soft
     * keyboard is hidden, since the form fields it served are now gone.
     */
    private void checkText(CheckedTextMode mode) {
        checkedTextMode = mode;
        if (haveInsuranceCheckedTextView != null) {
            haveInsuranceCheckedTextView.setChecked(mode == CheckedTextMode.HAVE);
        }
        if (noInsuranceCheckedTextView != null) {
            final boolean isNo = mode == CheckedTextMode.NO;
            noInsuranceCheckedTextView.setChecked(isNo);
            if (isNo) {
                Utils.hideKeyboard(getActivity(), noInsuranceCheckedTextView);
            }
        }
        if (skipInsuranceCheckedTextView != null) {
            final boolean isSkip= mode == CheckedTextMode.SKIP;
            skipInsuranceCheckedTextView.setChecked(isSkip);
            if (isSkip) {
                Utils.hideKeyboard(getActivity(), skipInsuranceCheckedTextView);
            }
        }
        if (healthPlanFragmentView != null) {
            final int visibility = mode == CheckedTextMode.HAVE ? View.VISIBLE : View.GONE;
            healthPlanFragmentView.setVisibility(visibility);
        }
        if (fragment != null) {
            fragment.setUserVisibleHint(mode == CheckedTextMode.HAVE);
        }
    }



    /**
     * A missing key reads back as null in onCreateView, which is treated as "nothing chosen yet".
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (checkedTextMode != null) {
            outState.putSerializable(CHECKED_TEXT_MODE, checkedTextMode);
        }
    }



    /**
	 * Represents actions performed on a ReviewInsuranceFragment which can be
	 * listened to.
	 */
	public interface ReviewInsuranceListener {
		/**
		 * Invoked when the user continues with the selected insurance
		 */
		void onReviewInsuranceContinue(Subscription subscription);
	}
}
