package com.taldavo.android.member.activity.healthplan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.setup.EDICheckActivity;
import com.taldavo.android.member.activity.setup.EDIHealthPlanFeedControlledActivity;
import com.taldavo.android.member.activity.setup.HealthPlanCardImageActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.fragment.HealthPlanCardImageResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.fragment.UpdateHealthPlanResponderFragment;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

/**
 * Activity that handles health plan updates
 */
public class UpdateHealthPlanActivity extends BaseApplicationFragmentActivity implements
        HealthPlanCardImageResponderFragment.OnHealthPlanCardImageRetrievedListener,
        UpdateHealthPlanResponderFragment.OnHealthPlanUpdatedListener, HealthPlanFragment.OnHealthPlanListener {
    private static final String SUBSCRIPTION = "subscription";
    private static final String UPDATE_HEALTH_PLAN_RESPONDER_TAG = "UpdateHealthPlanResponderFragment";
    private static final String HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG = "HealthPlanCardImageResponderFragment";
    private static final String ENROLLMENT_ERROR_DIALOG_TAG = "EnrollmentErrorDialog";
    private static final String ELIGIBILITY_INFO_ERROR_DIALOG_TAG = "EligibilityInfoErrorDialog";
    private static final String ELIGIBILITY_REQUEST = "eligibilityRequest";
    private static final Integer CHECK_ELIGIBILITY = 1;

    private HealthPlanFragment healthPlanFragment;
    private EditText hiddenFieldText;
    private Button doneBtn;
    private Integer activityResult;
    private Intent activityResultData;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate returned");

        // The action bar can be null depending on the theme, so its up navigation is set only when
        // it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Inflate the layout
        setContentView(R.layout.update_health_plan);

        // Check whether we're recreating a previously destroyed instance
        final FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the added fragments itself, so only the
        // reference is looked up. Adding them again would create duplicates in the container and a
        // second polling responder.
        if (savedInstanceState == null) {
            final FragmentTransaction ft = fm.beginTransaction();

            final Member member = MemberAppData.getInstance().getMemberInfo();

            healthPlanFragment = HealthPlanFragment.newInstance(member.getSubscription(), false);
            ft.add(R.id.health_plan_fragment, healthPlanFragment);

            final Fragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
            // This is a headless fragment with no container, found only by its tag.
            ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");
            ft.commit();
        } else {
            // Retrieve the fragments
            healthPlanFragment = (HealthPlanFragment) fm.findFragmentById(R.id.health_plan_fragment);
        }
        hiddenFieldText = (EditText) findViewById(R.id.update_health_plan_hidden_field);

        doneBtn = (Button) findViewById(R.id.update_health_plan_btnDone);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Focus is moved onto the hidden field so no visible input still holds it while
                // the fields are validated.
                hiddenFieldText.requestFocus();
                // The checks short-circuit in this order: subscriber id, suffix, then date of
                // birth. The combined health plan check runs only when all three pass.
                if (healthPlanFragment.validateSubscriberId()
                        && healthPlanFragment.validateSubscriberSuffix()
                        && healthPlanFragment.validatePrimarySubscriberDob()) {
                    if (!healthPlanFragment.isHealthPlanInfoValid()) {
                        healthPlanFragment.displayHealthPlanInfoErrors();
                    } else {
                        final Subscription subscription = healthPlanFragment.getSubscription();
                        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        // The responder performs the update. Its outcome arrives through the
                        // OnHealthPlanUpdatedListener methods of this activity.
                        Fragment responderFragment = UpdateHealthPlanResponderFragment.newInstance(subscription, null);
                        ft.add(responderFragment, UPDATE_HEALTH_PLAN_RESPONDER_TAG);
                        ft.commit();
                    }
                }
            }
        });
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home acts as Back, and the call still falls through to the superclass result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPostResume()
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        LogUtil.d(LOG_TAG, "onPostResume called");
        // Integer.equals is false when activityResult is null, so this is false before any result
        // arrives. It is also false after the reset below sets it to 0, so a stored result
        // triggers only one resubmission.
        if (CHECK_ELIGIBILITY.equals(activityResult)) {
            final EligibilityRequest eligibilityRequest =
                    (EligibilityRequest) activityResultData.getParcelableExtra(ELIGIBILITY_REQUEST);
            final Subscription subscription = activityResultData.getParcelableExtra(SUBSCRIPTION);
            // Start another updater fragment to perform the work.
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            // Let's make sure there isn't a lingering one.
            Fragment responderFragment = fm.findFragmentByTag(UPDATE_HEALTH_PLAN_RESPONDER_TAG);
            if(responderFragment != null) {
                ft.remove(responderFragment);
            }
            // The resubmission carries the eligibility request id returned by the EDI check, which
            // the first submission from the Done button did not have.
            responderFragment = UpdateHealthPlanResponderFragment.newInstance(
                    subscription, null, eligibilityRequest.getEligibilityRequestId());
            ft.add(responderFragment, UPDATE_HEALTH_PLAN_RESPONDER_TAG);
            ft.commit();
        }
        // Null out this payload info.
        activityResult = 0;
        activityResultData = null;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            LogUtil.d(LOG_TAG, "on activity result called");
            // A result is only stored here and acted on in onPostResume. Fragment transactions
            // committed this early, before the activity has resumed, can hit the fragment
            // manager's state-loss check. Only RESULT_OK is kept, so a cancelled eligibility flow
            // leaves nothing pending.
            activityResult = requestCode;
            activityResultData = data;
        }
    }

    /* (non-Javadoc)
     * @see com.taldavo.android.member.fragment.HealthPlanCardImageResponderFragment.OnHealthPlanCardImageRetrievedListener#onHealthPlanCardImageRetrieved(java.lang.String)
     */
    @Override
    public void onHealthPlanCardImageRetrieved(final String cardImage) {
        LogUtil.d(LOG_TAG, "onHealthPlanCardImageRetrieved Called");
        // Open the intent to display the card image.
        final Intent intent = HealthPlanCardImageActivity.makeIntent(this, cardImage);
        // The card image is handed to HealthPlanCardImageActivity as a String.
        startActivity(intent);
    }

    /**
     * This is the happy place to be (when health plan info is updated)
     *
     * (non-Javadoc)
     * @see com.taldavo.android.member.fragment.UpdateHealthPlanResponderFragment.OnHealthPlanUpdatedListener#onHealthPlanUpdated(com.taldavo.android.member.entities.Subscription)
     */
    @Override
    public void onHealthPlanUpdated(final Subscription subscription) {
        LogUtil.d(LOG_TAG, "onHealthPlanUpdated Called");
        final Intent intent = new Intent();
        intent.putExtra(SUBSCRIPTION, subscription);
        // The caller gets the updated subscription under the "subscription" extra, together with
        // RESULT_OK.
        setResult(RESULT_OK, intent);

        finish();
    }

    /* (non-Javadoc)
     * @see com.taldavo.android.member.fragment.UpdateHealthPlanResponderFragment.OnHealthPlanUpdatedListener#onHealthPlanNotModified()
     */
    @Override
    public void onHealthPlanNotModified() {
        // RESULT_CANCELED with no data tells the caller that nothing changed.
        setResult(RESULT_CANCELED);
        finish();
    }

    /* (non-Javadoc)
     * @see com.taldavo.android.member.fragment.UpdateHealthPlanResponderFragment.OnHealthPlanUpdatedListener#onHealthPlanUpdatedError(com.taldavo.android.member.entities.Subscription, com.taldavo.android.member.restws.RestClientEnrollmentError)
     */
    @Override
    public void onHealthPlanUpdatedError(final Subscription subscription, final RestClientEnrollmentError error) {
        LogUtil.d(LOG_TAG, "onHealthPlanUpdatedError Called");
        final RestClientErrorReason reason = error.getOlcError();
        // Reasons other than these three show nothing, and the user stays on the form.
        if (reason == RestClientErrorReason.VALIDATION_BAD_ELIG_INFO) {
            // The eligibility is bad, show dialog that allows user, if allowed, to confirm info entered is correct.
            showEligibilityDataErrorDialog(subscription);
        } else if (reason == RestClientErrorReason.VALIDATION_HP_FEED_CONTROLLED) {
            // The health plan feed is controlled and we can't do anything
            final Intent intent = new Intent(this, EDIHealthPlanFeedControlledActivity.class);
            startActivity(intent);
        } else if (reason == RestClientErrorReason.VALIDATION_ENROLLMENT_ERROR) {
            // Display the error alert dialog.
            CustomAlertDialogFragment
                    .showSimpleDialog(this,
                            ENROLLMENT_ERROR_DIALOG_TAG,
                            TextUtils.isEmpty(error.getMessage()) ? getString(R.string.health_plan_update_error) : error
                                    .getMessage());
        }
    }

    /* (non-Javadoc)
     * @see com.taldavo.android.member.fragment.HealthPlanFragment.OnHealthPlanListener#onHealthPlanInfoClicked(java.lang.String)
     */
    @Override
    public void onHealthPlanInfoClicked(final String healthPlanId) {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment prev = fm.findFragmentByTag(HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG);
        if (prev != null) {
            ft.remove(prev);
        }

        // Create a new instance of the responder fragment to fetch the card image (this method can be called
        // multiple times during the lifetime of the activity, so group the call and the add(), so another
        // fragment created by another part of the spaghetti doesn't add a second fragment).
        final HealthPlanCardImageResponderFragment responder =
                HealthPlanCardImageResponderFragment.newInstance(healthPlanId);
        ft.add(responder, HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG);
        ft.commit();
    }

    /* (non-Javadoc)
     * @see com.taldavo.android.member.fragment.UpdateHealthPlanResponderFragment.OnHealthPlanUpdatedListener#onHealthPlanUpdatedPerformEligibilityCheck(com.taldavo.android.member.entities.Subscription, com.taldavo.android.member.entities.member.EligibilityRequest)
     */
    @Override
    public void onHealthPlanUpdatedPerformEligibilityCheck(final Subscription subscription,
            final EligibilityRequest eligibilityRequest) {
        LogUtil.d(LOG_TAG, "onHealthPlanUpdatedPerformEligibilityCheck Called");
        // Start edi flow.
        final Intent intent = new Intent(this, EDICheckActivity.class);
        intent.putExtra(ELIGIBILITY_REQUEST, eligibilityRequest);
        intent.putExtra(SUBSCRIPTION, subscription);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code CHECK_ELIGIBILITY is what onActivityResult stores and onPostResume
        // matches. With any other code, the finished check would not resubmit the update.
        startActivityForResult(intent, UpdateHealthPlanActivity.CHECK_ELIGIBILITY);
    }

    /**
     * Show the dialog to allow the user to acknowledge their eligibility data is correct
     * and still fail the validation step. If they decline, we'll call again with override flag.
     *
     * @param subscription - the subscription that failed validation (so we can pass it back in)
     */
    private void showEligibilityDataErrorDialog(final Subscription subscription) {
        final InstallationConfiguration installationConfiguration = MemberAppData.getInstance()
                .getInstallationConfiguration();
        final String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
        // This one is a bit different. It is a two-button alert dialog, with a configurable message that
        // includes a phone number and is rendered as HTML.
        final String messageText = getString(R.string.edi_error_eligibility_info, csrPhoneNumber);
        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(
                Utils.fromHtml(messageText),
                R.string.misc_confirm_info,
                R.string.misc_skip,
                false);
        // The listener shouldn't "do" anything for positive click, but for negative, we're going to need to
        // re-call with the proper params
        final CustomAlertDialogFragment.CustomAlertDialogListener listener =
                new CustomAlertDialogFragment.CustomAlertDialogListener() {
                    @Override
                    public void onPositiveClick(final int id) {
                        // This is safe to do nothing.
                    }

                    @Override
                    public void onNegativeClick(final int id) {
                        // We confirmed we want to skip eligibility checking.
                        final FragmentManager fm = getSupportFragmentManager();
                        final FragmentTransaction ft = fm.beginTransaction();
                        Fragment responderFragment = fm.findFragmentByTag(UPDATE_HEALTH_PLAN_RESPONDER_TAG);
                        if (responderFragment != null) {
                            ft.remove(responderFragment);
                        }
                        // The third argument true requests the same update again with the
                        // eligibility check skipped. It reuses the subscription that failed
                        // validation.
                        responderFragment = UpdateHealthPlanResponderFragment.newInstance(subscription, null, true);
                        ft.add(responderFragment, UPDATE_HEALTH_PLAN_RESPONDER_TAG);
                        ft.commit();
                    }
                };
        CustomAlertDialogFragment.showDialog(this,
                ELIGIBILITY_INFO_ERROR_DIALOG_TAG,
                params,
                listener);
    }
}
