/*
 * Shows a screen whose continue button starts a member-authentication upgrade through a headless
 * responder fragment, then routes the user by the result. The fragment reports back through
 * onMemberAuthUpgraded or onMemberAuthError, which this activity implements. On success the launch
 * URI kept in the shared MemberAppData singleton decides between the appointment screen for an
 * engagement and the post-login screen. On failure one of three dialogs is shown. onResume sends
 * the user to passcode entry whenever the singleton lacks an account key or member info.
 */
package com.taldavo.android.member.activity.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.AfterLoginActivity;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.EnterPasscodeActivity;
import com.taldavo.android.member.activity.appointments.StartAppointmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.UriType;
import com.taldavo.android.member.fragment.UpgradeMemberAuthenticationResponderFragment;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

/**
 * The Activity allowing the user to continue after they have web enrolled.
 */
public class ExperienceImprovedWebEnrolledActivity extends BaseApplicationFragmentActivity
        implements UpgradeMemberAuthenticationResponderFragment.OnMemberAuthUpgradedListener {

    private static final String LOG_TAG = ExperienceImprovedWebEnrolledActivity.class.getName();
    private static final String BAD_PASSWORD_DIALOG_TAG = "BadPasswordDialog";
    /**
     * The fixed tag lets each tap find the fragment added by an earlier tap, so an upgrade already
     * under way is not started twice.
     */
    private static final String UPGRADE_MEMBER_AUTH_RESPONDER_TAG = "UpgradeMemberAuthenticationResponderFragment";
    private static final String EMAIL_IN_USE_DIALOG_TAG = "EmailInUseDialog";
    private static final String GENERAL_ERROR_DIALOG_TAG = "GeneralErrorDialog";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate Called");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        setContentView(R.layout.experience_improved_web_enrolled);
        Button continueBtn = (Button) findViewById(R.id.experience_improved_mobile_continue_btn);

        continueBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final FragmentManager fm = getSupportFragmentManager();
                final UpgradeMemberAuthenticationResponderFragment previous =
                        (UpgradeMemberAuthenticationResponderFragment) fm.findFragmentByTag(UPGRADE_MEMBER_AUTH_RESPONDER_TAG);
                // An upgrade still waiting for its answer is not sent again; an ended one gives way
                // to a new one.
                if (previous != null && previous.isRequestSent() && !previous.isRequestComplete()) {
                    return;
                }
                FragmentTransaction ft = fm.beginTransaction();
                if (previous != null) {
                    // Removing the ended fragment in the same transaction that adds the new one
                    // keeps a single fragment under this tag.
                    ft.remove(previous);
                }

                UpgradeMemberAuthenticationResponderFragment upgradeMemberAuthenticationResponderFragment = UpgradeMemberAuthenticationResponderFragment
                        .newInstance(null, null);

                ft.add(upgradeMemberAuthenticationResponderFragment, UPGRADE_MEMBER_AUTH_RESPONDER_TAG);
                ft.commit();
                // Commit only queues the transaction; running it now attaches the new fragment at
                // once, so a lookup by tag on a quick second tap already sees it.
                fm.executePendingTransactions();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(LOG_TAG, "onResume called for " + this.getClass().getSimpleName());

        MemberAppData memAppData = MemberAppData.getInstance();

        // If either value is missing, the user is sent to passcode entry, and finish() drops this
        // screen so Back does not return to it.
        if ((memAppData.getAccountKey() == null) || (memAppData.getMemberInfo() == null)) {
            Intent intent = new Intent(this, EnterPasscodeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onMemberAuthUpgraded() {
        LogUtil.d(LOG_TAG, "onMemberAuthUpgraded Called");

        MemberAppData memAppData = MemberAppData.getInstance();
        UriType uriType = memAppData.getLaunchedUriType();
        Intent intent;

        // 1 = launched from an engagement URI
        if (uriType.getLaunchedURI() == UriType.APP_START_FROM_APPOINTMENT) {

            // The cast expects the value under engagementId to be a String; an absent key yields
            // null, which is passed on as is.
            final String engagementId = (String) uriType.getParams().get("engagementId");

            intent = StartAppointmentActivity.makeIntent(this, engagementId, true);
        }
        else {
            intent = new Intent(this, AfterLoginActivity.class);
        }

        startActivity(intent);
        // Finishing removes this screen from the back stack whichever destination was chosen.
        finish();
    }

    @Override
    public void onMemberAuthError(final RestClientEnrollmentError restClientEnrollmentError) {
        LogUtil.d(LOG_TAG, "onMemberAuthError Called");

        RestClientErrorReason restClientErrorReason = restClientEnrollmentError.getOlcError();

        if (restClientErrorReason == RestClientErrorReason.VALIDATION_EMAIL_IN_USE) {
            CustomAlertDialogFragment.showSimpleDialog(this, EMAIL_IN_USE_DIALOG_TAG,
                R.string.enrollment_validation_emailInUse);
        }
        else if (restClientEnrollmentError.getOlcError() == RestClientErrorReason.VALIDATION_BAD_PASSWORD) {
            // Each password error is followed by a line break tag, e.g. ["Too short", "Needs a
            // digit"] becomes "Too short<br/>Needs a digit<br/>"; parsing the formatted string as
            // HTML then shows each error on its own line.
            final String[] restClientErrorStringArray = restClientEnrollmentError.getPasswordErrors();
            final StringBuilder stringBuilder = new StringBuilder();
            for (String errorString : restClientErrorStringArray) {
                stringBuilder.append(errorString).append("<br/>");
            }
            final Spanned errorMessage = Utils.fromHtml(getString(
                    R.string.tell_us_about_yourself_bad_password_error, stringBuilder.toString()));
            CustomAlertDialogFragment.showSimpleDialog(this, BAD_PASSWORD_DIALOG_TAG,
                errorMessage);
        }
        else {
            // Any other reason, including a null one, ends here, since both equality checks above
            // fail.
            CustomAlertDialogFragment.showSimpleDialog(this, GENERAL_ERROR_DIALOG_TAG,
                R.string.experience_improved_mobile_error);
        }
    }
}
