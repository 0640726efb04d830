/*
 * Polls the status of the engagement's check through a headless EDICheckResponderFragment, which
 * reports back through onEDIStatusCheck. Each request replaces the previous responder, and a new
 * request is scheduled only after an answer arrives, so requests never overlap. While the status
 * is "PROCESSING" the handler reposts checkRunnable after CHECK_INTERVAL; "FAILED" finishes the
 * screen; any other status is copied onto engagementInfo and passed to PaymentInfoActivity with
 * the provider and optional appointment from the starting intent.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.member.EDIStatusResponse;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.EDICheckResponderFragment;

/**
 * Waits while the health plan eligibility check of a new visit runs: it asks for the check's
 * status until the cost is no longer being calculated, then goes on to payment with the cost the
 * check found. A failed calculation closes the screen, as on the intake screen.
 */
public class EDICheckBeforeEngagementActivity extends BaseApplicationFragmentActivity implements
        EDICheckResponderFragment.OnEDIStatusCheckListener {

    /**
     * Extra keys used both to read the starting intent and to fill the intent for
     * PaymentInfoActivity, so both screens share the same names.
     */
    private static final String PROVIDER = "provider";
    private static final String APPOINTMENT = "appointment";
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String EDI_CHECK_RESPONDER_TAG = "EDICheckResponderFragment";

    /**
     * Time between two status requests, in milliseconds.
     */
    private static final long CHECK_INTERVAL = 5000;

    /**
     * Read from the starting intent in onCreate and updated in place with the final status before
     * it is passed on.
     */
    private EngagementInfo engagementInfo;
    /**
     * Created on the thread that builds the activity, so checkRunnable runs there too; onDestroy
     * removes any pending post.
     */
    private final Handler handler = new Handler();
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            requestStatus();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edi_check_before_engagement);
        engagementInfo = getIntent().getParcelableExtra(ENGAGEMENT_INFO);
        if (savedInstanceState == null) {
            requestStatus();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a pending delayed request so that no responder is added once the activity is gone.
        handler.removeCallbacks(checkRunnable);
        super.onDestroy();
    }

    private void requestStatus() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Removing the previous responder in the same transaction keeps at most one under the tag.
        Fragment previous = fm.findFragmentByTag(EDI_CHECK_RESPONDER_TAG);
        if (previous != null) {
            ft.remove(previous);
        }
        ft.add(EDICheckResponderFragment.newInstance(engagementInfo), EDI_CHECK_RESPONDER_TAG);
        // This also runs from the delayed runnable, which can fire after the activity's state has
        // been saved, when a plain commit would throw.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onEDIStatusCheck(EDIStatusResponse response) {
        // Example: answers of PROCESSING, PROCESSING and then a final status give three requests
        // about five seconds apart, then the payment screen.
        if ("PROCESSING".equals(response.getCostCalculationStatus())) {
            handler.postDelayed(checkRunnable, CHECK_INTERVAL);
        } else if ("FAILED".equals(response.getCostCalculationStatus())) {
            finish();
        } else {
            engagementInfo.setCostCalculationStatus(response.getCostCalculationStatus());
            engagementInfo.setEligRequestStatus(response.getEligRequestStatus());
            engagementInfo.setEligRequestError(response.getEligRequestError());
            engagementInfo.setZeroCostEngagement(response.isZeroCostEngagement());
            // The cost arrives as a string; without one the engagement keeps its earlier cost, and
            // a value such as "49.5" is stored as 49.5.
            if (response.getEngagementCost() != null) {
                engagementInfo.setEngagementCost(Double.parseDouble(response.getEngagementCost()));
            }
            Provider provider = getIntent().getParcelableExtra(PROVIDER);
            Appointment appointment = getIntent().getParcelableExtra(APPOINTMENT);
            Intent intent = new Intent(this, PaymentInfoActivity.class);
            intent.putExtra(PROVIDER, provider);
            intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
            if (appointment != null) {
                intent.putExtra(APPOINTMENT, appointment);
            }
            startActivity(intent);
            // Finishing removes the waiting screen, so Back from payment does not return to it.
            finish();
        }
    }
}
