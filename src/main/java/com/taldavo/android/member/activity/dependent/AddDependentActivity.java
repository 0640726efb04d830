/*
 * Runs the screen that adds a dependent to the member's account and sends the member's choices to
 * the server through headless responder fragments. On first creation it adds an address-fetch
 * fragment and a member-updates polling fragment. When the address arrives, onFetchAddressDone
 * builds the dependent tabs. An eligibility check runs in EDICheckActivity, whose result is saved
 * in onActivityResult and acted on in onPostResume by adding an AddDependentResponderFragment.
 * That fragment reports back through onAddDependentAdded, onAddDependentError or
 * onPartialMatchFoundForDependent, which finish with a result, show a dialog, open another screen
 * or offer to link the dependent to another parent.
 */
package com.taldavo.android.member.activity.dependent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.healthplan.HealthPlanFragment;
import com.taldavo.android.member.activity.setup.AccessNotEnabledActivity;
import com.taldavo.android.member.activity.setup.EDICheckActivity;
import com.taldavo.android.member.activity.setup.EDIHealthPlanErrorBestEffortActivity;
import com.taldavo.android.member.activity.setup.EDIHealthPlanFeedControlledActivity;
import com.taldavo.android.member.activity.setup.HealthPlanCardImageActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.fragment.AddDependentResponderFragment;
import com.taldavo.android.member.fragment.HealthPlanCardImageResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.location.FetchAddressResponderFragment;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.text.MessageFormat;

/**
 * This Activity handles adding a new Dependent for a Member
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class AddDependentActivity
        extends BaseApplicationFragmentActivity
        implements FetchAddressResponderFragment.FetchAddressListener, AddDependentResponderFragment.OnAddDependentListener, HealthPlanCardImageResponderFragment.OnHealthPlanCardImageRetrievedListener, HealthPlanFragment.OnHealthPlanListener {
    // Tag for every LogUtil.d call in this activity.
    private static final String LOG_TAG = AddDependentActivity.class.getName();
    //== Local Models/Data
    private static final String IGNORE_ELIGIBILITY = "ignoreEligibility";
    //== Response Fragments
    private static final String ADD_DEPENDENT_RESPONDER_TAG = "AddDependentResponderFragment";
    // Each responder tag names at most one headless fragment at a time, because every add first
    // removes any fragment already holding that tag in the same transaction.
    private static final String HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG = "HealthPlanCardImageResponderFragment";
    //== Dialogs
    private static final String EMAIL_SENT_OTHER_PARENT_TAG = "emailSentOtherParent";
    // The dialog tags are passed to CustomAlertDialogFragment and are distinct, so each error case
    // shows under its own tag.
    private static final String GENERAL_ERROR_DIALOG_TAG = "GeneralErrorDialog";
    private static final String ENROLLMENT_ERROR_DIALOG_TAG = "EnrollmentErrorDialog";
    private static final String ELIGIBILITY_INFO_ERROR_DIALOG_TAG = "EligibilityInfoErrorDialog";
    private static final String DEPENDENT_OVERAGE_DIALOG_TAG = "DependentOverageDialog";
    // Bundle key under which onSaveInstanceState stores currentTabPosition for onCreate to read
    // back.
    private static final String CURRENT_TAB_POSITION = "currentTabPosition";
    // Marks that no tab position is known yet; onFetchAddressDone only selects a page when the
    // position is greater than this.
    private static final int INVALID_POSITION = -1;
    // Request code for EDICheckActivity, compared with activityResult in onPostResume. Because the
    // value is a small Integer, the boxed == comparison matches the cached instance that
    // autoboxing also gives the requestCode.
    private static final Integer CHECK_ELIGIBILITY = 1;
    // Request code for EDIHealthPlanErrorBestEffortActivity; when it returns RESULT_OK,
    // onPostResume finishes this activity with the returned dependent.
    private static final Integer ERROR_BEST_EFFORT = 2;
    // Extra key for the EligibilityRequest parcelable, used both when starting EDICheckActivity
    // and when reading its returned data.
    private static final String ELIGIBILITY_REQUEST = "eligibilityRequest";
    // Extra key for the Dependent parcelable, used in outgoing intents, in returned data and in
    // this activity's own result intent.
    private static final String DEPENDENT = "dependent";
    // Request code of the last RESULT_OK child activity, set in onActivityResult and consumed and
    // reset to 0 in onPostResume. It starts as null, which matches neither request code.
    private Integer activityResult;
    // Data intent paired with activityResult; cleared to null once onPostResume has used it.
    private Intent activityResultData;
    // Page to show once the ViewPager is built: 0 on first creation, otherwise the value restored
    // from the saved state.
    private int currentTabPosition = INVALID_POSITION;
    // Read from the launching intent in onCreate and passed to the pager adapter.
    private boolean ignoreEligibility;

    // Tabs to show: 2 by default, dropped to 1 in onFetchAddressDone when multi-parent dependents
    // are disabled, and used as the pager's off-screen page limit.
    private int tabCount = 2;

    // Builds a launch intent with eligibility not ignored, which gives the same result as leaving
    // the extra out, since onCreate reads it with a false default.
    public static Intent makeIntent(Context context){
        Intent intent = new Intent(context, AddDependentActivity.class);
        intent.putExtra(IGNORE_ELIGIBILITY, false);
        return intent;
    }

    // Builds a launch intent whose flag is read in onCreate and handed to the dependents pager
    // adapter.
    public static Intent makeIntent(Context context, boolean ignoreEligibility){
        Intent intent = new Intent(context, AddDependentActivity.class);
        intent.putExtra(IGNORE_ELIGIBILITY, ignoreEligibility);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate returned");

        // The action bar may be absent, so the up-navigation setup is guarded; the home item is
        // then handled in onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Inflate
        setContentView(R.layout.fragment_add_dependent);

        // A missing extra gives false, so a plain intent behaves like makeIntent(context).
        ignoreEligibility = getIntent().getBooleanExtra(IGNORE_ELIGIBILITY, false);

        //  This activity can be resumed, make sure we don't continually re-add fragments back in
        if (savedInstanceState==null) {
            // Create the Fetch Address POJO and add it to the FragmentManager. This will create the Model and das to
            // download and save the user's current address. We'll get a result back once complete.
            //  Note there is no UI needed by this fragment nor is there a need to maintain this fragment between the
            //  onPause() and onResume() cycle so any new instance can always be created
            FragmentManager fm = getSupportFragmentManager();
            // The two fragments have no UI and are added by tag only. They are added only when
            // there is no saved state, so recreation does not stack duplicates.
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = new FetchAddressResponderFragment();
            ft.add(fragment, "FetchAdressResponder");

            MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
            ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");

            // FetchAddressResponderFragment later calls onFetchAddressDone on this activity, which
            // is where the tabs get built.
            ft.commit();
            currentTabPosition = 0;
        } else {
            // On recreation the fragments are left as they are, and only the tab position is
            // restored from the bundle.
            currentTabPosition = savedInstanceState.getInt(CURRENT_TAB_POSITION);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_TAB_POSITION, currentTabPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up button behaves like back; super is still called afterwards for every
        // item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostResume(){
        super.onPostResume();
        LogUtil.d(LOG_TAG, "onPostResume called");

        // Child results are handled here rather than in onActivityResult so that fragment
        // transactions run once the activity has resumed. After a returned eligibility check, the
        // dependent is submitted with the request's id.
        if (activityResult == CHECK_ELIGIBILITY) {
            // Extract the extras from the intent
            EligibilityRequest eligibilityRequest = activityResultData.getParcelableExtra(ELIGIBILITY_REQUEST);
            Dependent dependent = activityResultData.getParcelableExtra(DEPENDENT);

            // Create a new responder fragment instance for this and add it to the FragmentManager
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment responderFragment;
            // Any earlier add-dependent responder is removed in the same transaction, so a
            // repeated check replaces it rather than running two requests side by side.
            responderFragment = fm.findFragmentByTag(ADD_DEPENDENT_RESPONDER_TAG);
            if (responderFragment != null) {
                ft.remove(responderFragment);
            }
            responderFragment = AddDependentResponderFragment.newInstance(dependent, eligibilityRequest.getEligibilityRequestId());
            ft.add(responderFragment, ADD_DEPENDENT_RESPONDER_TAG);
            ft.commit();
        } else if(activityResult == ERROR_BEST_EFFORT){
            Dependent dependent = activityResultData.getParcelableExtra(DEPENDENT);
            Intent intent = new Intent();
            intent.putExtra(DEPENDENT, dependent);
            setResult(RESULT_OK, intent);
            finish();
        }

        // Both fields are reset so a later resume, for example after the app is backgrounded, does
        // not repeat the same submission or finish.
        activityResult = 0;
        activityResultData = null;
    }

    /*
     * FetchAddressResponderFragment Implementation for FetchAddressListener
     */
    @Override
    public void onFetchAddressDone() {
        // Runs once the address fetch completes. It looks up the views from the current layout and
        // does nothing if either one is missing.
        final TabLayout tabLayout = (TabLayout)findViewById(R.id.tabs);
        final ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
        if (viewPager != null && tabLayout != null) {
            final InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
            // With multi-parent dependents disabled, only one tab is used and the tab strip is
            // hidden.
            if(!installationConfiguration.isEnableMultiParentDependents()){
                tabCount = 1;
                tabLayout.setVisibility(View.GONE);
            }
            // An off-screen limit equal to the tab count keeps every page alive while the user
            // switches tabs.
            viewPager.setOffscreenPageLimit(tabCount);
            viewPager.setAdapter(new DependentsFragmentPagerAdapter(getSupportFragmentManager(), this, ignoreEligibility));
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            // Ties the tab strip to the pager so tab titles and selection follow the adapter's
            // pages.
            tabLayout.setupWithViewPager(viewPager);

            // Only a real position is applied. For example, 0 after first creation shows the first
            // tab, while -1 leaves the pager's default.
            if (currentTabPosition>INVALID_POSITION) {
                viewPager.setCurrentItem(currentTabPosition);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is recorded, so a cancelled child leaves the fields alone and
        // onPostResume does nothing. The request code decides which branch onPostResume takes.
        if (resultCode == RESULT_OK) {
            LogUtil.d(LOG_TAG, "on activity result called");
            activityResult = requestCode;
            activityResultData = data;
        }
    }

    /*
     * AddDependentResponderFragment OnAddDependentListener Implementations
     */
    @Override
    public void onAddDependentError(Dependent dependent, RestClientError error) {
        LogUtil.d(LOG_TAG, "onAddDependentError Called");
        // The server's reason code picks the reaction. Any reason not listed falls to the generic
        // enrollment-error dialog.
        RestClientErrorReason reason = error.getOlcError();

        if(reason == RestClientErrorReason.VALIDATION_BAD_ELIG_INFO) {
            // Bad eligibility info opens a two-button dialog whose skip choice resubmits the
            // dependent.
            showEligibilityDataErrorDialog(dependent);
        } else if (reason == RestClientErrorReason.AUTH_DTC_NOT_ALLOWED) {
            // The next two reasons each open a dedicated explanation screen and leave this
            // activity running underneath.
            Intent intent = new Intent(this, AccessNotEnabledActivity.class);
            startActivity(intent);
        } else if (reason == RestClientErrorReason.VALIDATION_HP_FEED_CONTROLLED) {
            Intent intent = new Intent(this, EDIHealthPlanFeedControlledActivity.class);
            startActivity(intent);
        }  else if (reason == RestClientErrorReason.VALIDATION_DEPENDENT_OVERAGE) {
            // For the overage case the error message carries the age, which fills the first
            // placeholder of the localized overage string.
            String age = error.getMessage();
            String message = MessageFormat.format(getResources().getString(R.string.add_dependent_validation_dob_overage), age);
            CustomAlertDialogFragment.showSimpleDialog(this, DEPENDENT_OVERAGE_DIALOG_TAG, message);
        } else if (reason == RestClientErrorReason.VALIDATION_ENROLLMENT_ERROR) {
            // Shows the server's message when one is present, and falls back to the local
            // enrollment-error string when it is null or empty.
            CustomAlertDialogFragment.showSimpleDialog(this
                                                      , ENROLLMENT_ERROR_DIALOG_TAG
                                                      , TextUtils.isEmpty(error.getMessage()) ? getString(R.string.add_dependent_enrollment_error) : error.getMessage());
        } else {
            CustomAlertDialogFragment.showSimpleDialog(this
                                                      , GENERAL_ERROR_DIALOG_TAG
                                                      , R.string.add_dependent_enrollment_error);
        }
    }

    @Override
    public void onAddDependentAdded(Dependent dependent, RestClientErrorReason eligibilityError) {
        LogUtil.d(LOG_TAG, "onAddDependentAdded Called");
        // Dependent Successfully Added

        if(RestClientErrorReason.VALIDATION_ELIG_EXCEPTION == eligibilityError){
            // call activity to display error and edit dependent data
            final Intent intent = new Intent(this
                                            , EDIHealthPlanErrorBestEffortActivity.class);
            intent.putExtra(DEPENDENT, dependent);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, ERROR_BEST_EFFORT);
        } else {
            // Normal success hands the added dependent back to the caller as RESULT_OK and closes
            // the screen.
            final Intent intent = new Intent();
            intent.putExtra(DEPENDENT, dependent);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onPartialMatchFoundForDependent(final Dependent dependent,
                                                final EligibilityRequest eligibilityRequest,
                                                boolean matchFound) {
        LogUtil.d(LOG_TAG, "onPartialMatchFoundForDependent called");
        // Replaces the whole content view with the match-found layout, so the tabs and pager from
        // onFetchAddressDone are no longer shown.
        setContentView(R.layout.dependent_match_found_fragment);
        final Button linkDependentRequestButton = (Button)findViewById(R.id.link_dependent_request_button);
        final EditText linkDependentEmailAddress = (EditText)findViewById(R.id.link_dependent_email_item_input);
        final Button addWithoutLinkingButton = (Button)findViewById(R.id.continue_without_linking_button);
        final TextView linkDependentInformText = (TextView)findViewById(R.id.dependent_match_found);
        final TextView linkDependentLegalText = (TextView)findViewById(R.id.link_dependent_legal_text);

        if (linkDependentInformText != null){
            // Fills the explanatory and legal texts with the configured web address, formatted in
            // the app's supported locale; each text is set only if its view exists.
            linkDependentInformText.setText(String.format(Utils.getSupportedLocale(this), getString(R.string.dependent_match_found_text), getResources().getString(R.string.config_onlineCareWeb)));
        }

        if (linkDependentLegalText != null){
            linkDependentLegalText.setText(String.format(Utils.getSupportedLocale(this), getString(R.string.link_dependent_multi_parent_legal_text), getResources().getString(R.string.config_onlineCareWeb)));
        }

        if (linkDependentRequestButton != null) {
            linkDependentRequestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    // Nothing happens until the entered address passes validation; the validator
                    // is given the email field and the message resource to use.
                    if (Utils.validateEmail(getApplicationContext(), linkDependentEmailAddress, R.string.enrollment_validation_email)){
                        final CustomAlertDialogBuilderParams emailSentParams = new CustomAlertDialogBuilderParams();
                        final String messageFormat = getString(R.string.email_sent_text);
                        String emailAddress = "";
                        // Falls back to an empty address if the input view is missing, so the
                        // message formatting below still works.
                        if (linkDependentEmailAddress != null) {
                            emailAddress = linkDependentEmailAddress.getText().toString();
                        }
                        // The address fills the placeholder in the email-sent template, which is
                        // then rendered as HTML in a one-button dialog titled with the thank-you
                        // text.
                        final String message = String.format(messageFormat, emailAddress);
                        emailSentParams.buildOneButtonDialog(Utils.fromHtml(message), R.string.misc_ok, false);
                        emailSentParams.setTitleText(getString(R.string.thank_you_text));
                        final CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                            @Override
                            public void onPositiveClick(final int positiveTextId) {
                                // Confirming the dialog ends the activity with RESULT_FIRST_USER,
                                // which tells the caller apart from a normal RESULT_OK add.
                                setResult(RESULT_FIRST_USER);
                                finish();
                            }

                            @Override
                            public void onNegativeClick(final int negativeTextId) {
                                //No Implementation
                            }
                        };
                        CustomAlertDialogFragment.showDialog(AddDependentActivity.this, EMAIL_SENT_OTHER_PARENT_TAG, emailSentParams, listener);
                        // The access request is sent as soon as the dialog is shown and does not
                        // wait for the user to press OK.
                        requestDependentAccess(emailAddress);
                    }
                }
            });
        }

        // Continuing without linking submits the same dependent and eligibility request id that
        // onPostResume would, replacing any earlier responder.
        addWithoutLinkingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment responderFragment;
                responderFragment = fm.findFragmentByTag(ADD_DEPENDENT_RESPONDER_TAG);
                if (responderFragment != null) {
                    ft.remove(responderFragment);
                }
                responderFragment = AddDependentResponderFragment.newInstance(dependent, eligibilityRequest.getEligibilityRequestId());
                ft.add(responderFragment, ADD_DEPENDENT_RESPONDER_TAG);
                ft.commit();
            }
        });
    }

    // Sends a request to link the dependent through the other parent's email, using the email-only
    // form of the add-dependent responder and replacing any earlier one under the same tag.
    private void requestDependentAccess(final String emailAddress) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment responderFragment;
        responderFragment = fm.findFragmentByTag(ADD_DEPENDENT_RESPONDER_TAG);
        if (responderFragment != null) {
            ft.remove(responderFragment);
        }
        responderFragment = AddDependentResponderFragment.newInstance(emailAddress);
        ft.add(responderFragment, ADD_DEPENDENT_RESPONDER_TAG);
        ft.commit();
    }

    @Override
    public void onHealthPlanInfoClicked(String healthPlanId) {
        // Starts fetching the card image for the given plan; the result comes back through
        // onHealthPlanCardImageRetrieved.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        HealthPlanCardImageResponderFragment responder = HealthPlanCardImageResponderFragment.newInstance(healthPlanId);
        ft.add(responder, HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG);
        ft.commit();
    }

    @Override
    public void onPerformEligibilityCheck(final Dependent dependent, final EligibilityRequest eligibilityRequest) {
        LogUtil.d(LOG_TAG, "onPerformEligibilityCheck Called");
        // Open the EDI Check Activity
        Intent intent = new Intent(this, EDICheckActivity.class);
        intent.putExtra(ELIGIBILITY_REQUEST, eligibilityRequest);
        intent.putExtra(DEPENDENT, dependent);
        // FLAG_ACTIVITY_CLEAR_TOP is set on this intent, as it is on the best-effort intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, CHECK_ELIGIBILITY);
    }

    @Override
    public void onHealthPlanCardImageRetrieved(String cardImage) {
        LogUtil.d(LOG_TAG, "onHealthPlanCardImageRetrieved Called");
        // Opens a screen that shows the retrieved card image, built with
        // HealthPlanCardImageActivity.makeIntent.
        final Intent intent = HealthPlanCardImageActivity.makeIntent(this, cardImage);
        startActivity(intent);
    }

    /**
     * This method shows the dialog that is triggered when eligibility information is present but not what is expected.
     *
     */
    private void showEligibilityDataErrorDialog(final Dependent dependent) {

        // The message includes the configured CSR phone number and is rendered as HTML.
        InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
        String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
        final String messageText = getString(R.string.edi_error_dependent_eligibility_info,csrPhoneNumber);
        final CharSequence styledText = Utils.fromHtml(messageText);
        final CustomAlertDialogBuilderParams eligibilityDataError = new CustomAlertDialogBuilderParams();
        // The positive button confirms the information and the negative button skips. Only the
        // skip button has an action.
        eligibilityDataError.buildTwoButtonDialog(styledText, R.string.misc_confirm_info, R.string.misc_skip, false);
        final CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(final int positiveTextId) {
                // No implementation
            }

            @Override
            public void onNegativeClick(final int negativeTextId) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment responderFragment;
                responderFragment = fm.findFragmentByTag(ADD_DEPENDENT_RESPONDER_TAG);
                if (responderFragment != null) {
                    ft.remove(responderFragment);
                }
                // On skip the dependent is resubmitted through the three-argument responder form
                // with both flags set to true, replacing any earlier responder.
                responderFragment = AddDependentResponderFragment.newInstance(dependent, true, true);
                ft.add(responderFragment, ADD_DEPENDENT_RESPONDER_TAG);
                ft.commit();
            }
        };

        CustomAlertDialogFragment.showDialog(AddDependentActivity.this, ELIGIBILITY_INFO_ERROR_DIALOG_TAG, eligibilityDataError, listener);
    }
}
