/*
 * Runs the payment step that comes before a video engagement: it shows the visit cost, insurance
 * eligibility messages, the card on file and a coupon form, then asks the server to start the
 * engagement. The activity hosts one retained PaymentInfoFragment built from the launching
 * intent's extras, since makeIntent and the fragment read the same keys. The fragment sends coupon
 * and start requests by adding headless responder fragments, and their replies come back to the
 * activity through the listener interfaces it implements. onCouponApplied hands the coupon to the
 * fragment, a successful start opens the waiting room and finishes, and back press asks before
 * cancelling.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.appointments.ShowAppointmentsActivity;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.billing.Coupon;
import com.taldavo.android.member.entities.billing.CreditCard;
import com.taldavo.android.member.entities.billing.EligibilityExceptionType;
import com.taldavo.android.member.entities.billing.X12EligibilityStatus;
import com.taldavo.android.member.entities.engagement.SpeedPass;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.CouponResponderFragment;
import com.taldavo.android.member.fragment.MatchmakerCancelRequestResponderFragment;
import com.taldavo.android.member.fragment.StartVidyoEngagementResponderFragment;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.EngagementUtils;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.text.NumberFormat;
import java.util.Currency;

/**
 * Implements the reply callbacks of the coupon, start and matchmaker-cancel responder fragments.
 * The fragment implements none of these listeners itself, so coupon results reach it only through
 * onCouponApplied below.
 */
public class PaymentInfoActivity extends BaseApplicationFragmentActivity implements CouponResponderFragment.OnCouponAppliedListener,
    StartVidyoEngagementResponderFragment.OnStartVidyoEngagementListener, MatchmakerCancelRequestResponderFragment.OnMatchmakerCancelRequestListener {
  /**
   * Keys shared by intent extras and fragment arguments; the activity passes
   * getIntent().getExtras() straight to the fragment as its arguments, so both sides must use the
   * same names.
   */
  private static final String APPOINTMENT = "appointment";
  private static final String ENGAGEMENT_INFO = "engagementInfo";
  private static final String MATCH_MAKER_FLOW = "matchMakerFlow";
  private static final String SPEED_PASS = "speedPass";
  private static final String VERIFY_CANCEL_TAG = "verifyCancelTag";

  /**
   * Request code for AddCreditCardActivity; the fragment starts that activity and checks this code
   * in its own onActivityResult, with the Integer unboxed for the comparison.
   */
  private static final Integer ADD_CREDIT_CARD = 1;

  /**
   * Static, so it is shared by every instance of this activity; while true, back press rebuilds
   * the payment fragment instead of offering to cancel, and clears the flag first so the next back
   * press asks for confirmation.
   */
  private static boolean currentlyShowingStackedCCView = false;

  /**
   * Read from the intent in onCreate; cancelFlow uses it to choose between a matchmaker cancel
   * request and a plain finish.
   */
  private EngagementInfo engagementInfo;
  /**
   * May be null when the intent came from the first makeIntent overload; onStartVidyoEngagement
   * then shows the waiting room video.
   */
  private SpeedPass speedPass;

  /**
   * The appointment extra is set only when non-null, so the error handlers later get null from
   * getParcelableExtra and fall back to generic messages or the CSR phone number. No speed pass
   * extra is set, which leaves the fragment's speedPass null and the "not charged" text hidden.
   */
  public static Intent makeIntent(Context context, EngagementInfo engagementInfo, Appointment appointment, boolean matchMakerFlow) {
    Intent intent = new Intent(context, PaymentInfoActivity.class);
    intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
    if (appointment != null) {
      intent.putExtra(APPOINTMENT, appointment);
    }
    intent.putExtra(MATCH_MAKER_FLOW, matchMakerFlow);
    return intent;
  }

  /**
   * Same as the overload above plus the speed pass, which controls the "not charged" label and
   * whether the waiting room video plays.
   */
  public static Intent makeIntent(Context context, EngagementInfo engagementInfo, Appointment appointment, boolean matchMakerFlow,
      SpeedPass speedPass) {
    Intent intent = new Intent(context, PaymentInfoActivity.class);
    intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
    if (appointment != null) {
      intent.putExtra(APPOINTMENT, appointment);
    }
    intent.putExtra(MATCH_MAKER_FLOW, matchMakerFlow);
    intent.putExtra(SPEED_PASS, speedPass);
    return intent;
  }

  /**
   * The replacement fragment is built from the original launch extras, so its onCreate runs again,
   * including the automatic coupon request when the engagement info carries an allowed coupon
   * code.
   */
  @Override
  public void onBackPressed() {
    if (currentlyShowingStackedCCView) {
      currentlyShowingStackedCCView = false;
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      Fragment fragment = new PaymentInfoFragment();
      fragment.setArguments(getIntent().getExtras());
      ft.replace(android.R.id.content, fragment);
      ft.commit();
    } else {
      // Any other back press shows a confirmation dialog rather than leaving at once.
      confirmAndCancel();
    }
  }

  /**
   * Builds and drives the payment screen. It is retained across configuration changes, so its
   * fields, including engagementInfo updated by a coupon or a new card, survive rotation while
   * onCreateView rebuilds the view from them.
   */
  public static class PaymentInfoFragment extends TrackingFragment {
    private static final String COUPON_DIALOG = "couponDialog";

    private EngagementInfo engagementInfo;
    /**
     * Root view from onCreateView; the helpers and click handlers look up child views through it,
     * so they may only run after onCreateView.
     */
    View v;

    private boolean matchMakerFlow;
    private SpeedPass speedPass;
    /**
     * True from the automatic coupon request in onCreate until afterCouponApplied; onCreateView
     * hides the root view while it is set, and because the fragment is retained the flag still
     * holds if the view is rebuilt before the reply.
     */
    private boolean autoCouponPending;

    /**
     * Packs the same argument keys the activity's extras use, so a fragment from here and one
     * built from getIntent().getExtras() are read alike.
     */
    public static PaymentInfoFragment newInstance(EngagementInfo engagementInfo, boolean matchMakerFlow, SpeedPass speedPass) {
      PaymentInfoFragment fragment = new PaymentInfoFragment();
      Bundle args = new Bundle();
      args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
      args.putBoolean(MATCH_MAKER_FLOW, matchMakerFlow);
      args.putParcelable(SPEED_PASS, speedPass);
      fragment.setArguments(args);
      return fragment;
    }

    /**
     * Only a successful AddCreditCardActivity result replaces engagementInfo, with the version
     * returned in its result extras, and redraws the card row; a cancelled result keeps the
     * current info.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == ADD_CREDIT_CARD && resultCode == Activity.RESULT_OK) {
        LogUtil.d(PaymentInfoActivity.LOG_TAG, "on activity result called");
        engagementInfo = data.getParcelableExtra(ENGAGEMENT_INFO);
        displayCreditCardOnFile();
      }
    }

    /**
     * setRetainInstance(true) keeps onCreate from running again on rotation, so the automatic
     * coupon is requested once per fragment. engagementInfo must be present in the arguments,
     * since it is dereferenced right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setRetainInstance(true);
      engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
      matchMakerFlow = getArguments().getBoolean(MATCH_MAKER_FLOW);
      speedPass = getArguments().getParcelable(SPEED_PASS);

      // If auto coupon exists, then apply it
      if (engagementInfo.getCouponCode() != null && engagementInfo.isAllowCouponCode()) {
        // The automatic coupon is applied only when the server both supplied a code and allows
        // coupons. While this request is pending, onCreateView hides the whole view until the
        // coupon reply arrives.
        String couponCode = engagementInfo.getCouponCode();
        autoCouponPending = true;
        // onAttach has already run, so applyCoupon can reach the activity's fragment manager here.
        applyCoupon(couponCode);
      }
    }

    /**
     * Fills each section from engagementInfo and speedPass, wires the buttons and, while the
     * automatic coupon is pending, returns the view hidden.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      v = inflater.inflate(R.layout.payment_info_fragment, container, false);
      if (matchMakerFlow) {
        ImageView engagementTimeLineImage = (ImageView) v.findViewById(R.id.engagement_timeline_image);
        engagementTimeLineImage.setImageResource(R.drawable.img_intaketimeline_oncall_step5);
      }
      // A null or unknown status matches none of the constants below, so the label stays as
      // inflated.
      String eligRequestStatus = engagementInfo.getEligRequestStatus();
      TextView ediErrorView = (TextView) v.findViewById(R.id.ediErrorLabel);
      // FAILED or CANCELLED shows the "unable" message; REQUEST_VALIDATION_RESPONSE shows the
      // "error" message plus a support phone line only for inaccurate subscriber info, otherwise
      // "unable". Each message has a dependent variant chosen when a dependent id is set.
      if (X12EligibilityStatus.FAILED.toString().equals(eligRequestStatus)
          || X12EligibilityStatus.CANCELLED.toString().equals(eligRequestStatus)) {
        String messageText;
        if (engagementInfo.getDependentId() != null) {
          messageText = getString(R.string.edicost_error_message_dependent_unable);
        } else {
          messageText = getString(R.string.edicost_error_message_unable);
        }
        ediErrorView.setText(messageText);
        ediErrorView.setVisibility(View.VISIBLE);
      } else if (X12EligibilityStatus.REQUEST_VALIDATION_RESPONSE.toString().equals(eligRequestStatus)) {
        String messageText;
        String eligRequestError = engagementInfo.getEligRequestError();
        if (EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString().equals(eligRequestError)
            || EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(eligRequestError)) {
          addQuestionsText();
          if (engagementInfo.getDependentId() != null) {
            messageText = getString(R.string.edicost_error_message_dependent_error);
          } else {
            messageText = getString(R.string.edicost_error_message_error);
          }
        } else {
          if (engagementInfo.getDependentId() != null) {
            messageText = getString(R.string.edicost_error_message_dependent_unable);
          } else {
            messageText = getString(R.string.edicost_error_message_unable);
          }
        }
        ediErrorView.setText(messageText);
        ediErrorView.setVisibility(View.VISIBLE);
      }

      TextView noChargeText = (TextView) v.findViewById(R.id.notCharged);
      // The label appears only for an eligible speed pass whose cost was waived or whose
      // engagement was cancelled.
      if (speedPass != null && speedPass.getSpeedPassEligible()
          && (speedPass.getEngagementCostWaived() || speedPass.getEngagementCancelled())) {
        noChargeText.setVisibility(View.VISIBLE);
      }

      // With deferred billing on, its text is shown only if non-empty, and further down the coupon
      // form, copay line and cost layout are all hidden.
      if (engagementInfo.getEnabledDeferredBilling()) {
        String deferredBillingText = engagementInfo.getDeferredBillingText();
        if (deferredBillingText != null && !(deferredBillingText.isEmpty())) {
          TextView deferredBilling = (TextView) v.findViewById(R.id.deferredBillingText);
          deferredBilling.setText(deferredBillingText);
          deferredBilling.setVisibility(View.VISIBLE);
        }
      }

      // Example: coupons allowed but deferred billing on still hides the form, so the Continue
      // button's coupon check sees a hidden field and never prompts.
      if (!engagementInfo.isAllowCouponCode() || engagementInfo.getEnabledDeferredBilling()) {
        View couponFormView = v.findViewById(R.id.couponFormSection);
        couponFormView.setVisibility(View.GONE);
      }

      showAdditionalTextBasedOnEngagementCost();

      // The default locale decides symbol position and separators, while the installation's
      // currency code decides the currency; for instance a cost of 25 with code "USD" in a US
      // locale shows "$25.00". An unknown code makes Currency.getInstance throw.
      NumberFormat format = NumberFormat.getCurrencyInstance();
      MemberAppData memberAppData = MemberAppData.getInstance();
      String currencyCode = memberAppData.getInstallationConfiguration().getCurrencyCode();
      format.setCurrency(Currency.getInstance(currencyCode));
      TextView coPayTextView = (TextView) v.findViewById(R.id.coPayTextField);
      // The amount is wrapped in an HTML font tag and rendered through Utils.fromHtml, so it shows
      // green after the copay label.
      coPayTextView.setText(Utils.fromHtml(getString(R.string.conversation_copay_label) + "&nbsp;<font color='#1f952f'>"
          + format.format(engagementInfo.getEngagementCost()) + "</font>"));
      coPayTextView.setVisibility(engagementInfo.getEnabledDeferredBilling() ? View.GONE : View.VISIBLE);

      RelativeLayout costLayout = (RelativeLayout) v.findViewById(R.id.cost_layout);
      costLayout.setVisibility(engagementInfo.getEnabledDeferredBilling() ? View.GONE : View.VISIBLE);

      // Also called from onActivityResult after a new card is added.
      displayCreditCardOnFile();

      TextView addCreditCard = (TextView) v.findViewById(R.id.addCreditCard);
      addCreditCard.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Started from the fragment, so the result returns to this fragment's onActivityResult
          // with ADD_CREDIT_CARD.
          Intent intent = AddCreditCardActivity.makeIntent(getContext(), engagementInfo);
          startActivityForResult(intent, ADD_CREDIT_CARD);
        }
      });

      Button btnApplyCoupon = (Button) v.findViewById(R.id.btnApplyCoupon);
      btnApplyCoupon.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          TextView couponTextView = (TextView) v.findViewById(R.id.couponTextField);
          // Sent untrimmed here, while the confirmation-dialog path trims the code first.
          String couponCode = couponTextView.getText().toString();
          applyCoupon(couponCode);
        }
      });

      Button btnContinue = (Button) v.findViewById(R.id.btnContinue);
      btnContinue.setOnClickListener(new View.OnClickListener() {

        // Looked up once, when the listener is created during onCreateView.
        final EditText couponTextView = (EditText) v.findViewById(R.id.couponTextField);

        @Override
        public void onClick(View view) {
          // isShown is false when the coupon section is GONE, so only a visible field with
          // non-blank text triggers the question; after a coupon is applied the field is cleared,
          // so Continue goes straight to startEngagement.
          if (couponTextView.isShown() && !couponTextView.getText().toString().trim().isEmpty()) {
            showAddCouponYesNoDialog();
          } else {
            startEngagement();
          }
        }
      });

      // The view stays hidden until afterCouponApplied makes it visible again. It is hidden only
      // while the automatic coupon request from onCreate is still pending.
      if (autoCouponPending) {
        v.setVisibility(View.GONE);
      }

      return v;
    }

    /**
     * The two checks cannot both fire: the first needs an extension cost above zero and the second
     * needs it equal to zero. Example: cost 0 and extension 10 shows the extension alert, worded
     * for an existing card or asking for a valid one; cost 0, extension 0, residency check
     * required and no card shows the address verification text.
     */
    private void showAdditionalTextBasedOnEngagementCost() {
      if (engagementInfo != null) {
        TextView ccAdditionalText = (TextView) v.findViewById(R.id.creditCardAdditionalText);
        if (engagementInfo.getEngagementCost() <= 0 && engagementInfo.getEngagementExtensionCost() > 0) {
          TextView acceptDeclineExtensionCostText = (TextView) v.findViewById(R.id.acceptDeclineExtensionText);
          if (engagementInfo.getPaymentMethod() != null) {
            ccAdditionalText.setText(R.string.credit_card_alert_for_extension);
          } else {
            ccAdditionalText.setText(R.string.valid_credit_card_alert_for_extension);
          }
          ccAdditionalText.setVisibility(View.VISIBLE);
          acceptDeclineExtensionCostText.setVisibility(View.VISIBLE);
        }
        // If payment method is null and both engagement cost and engagement extension cost is zero then
        // display address verification text for residency check
        if (engagementInfo.isResidencyCheckRequired() && engagementInfo.getEngagementCost() == 0.0
            && engagementInfo.getEngagementExtensionCost() == 0.0 && engagementInfo.getPaymentMethod() == null) {
          ccAdditionalText.setText(R.string.credit_card_verify_address);
          ccAdditionalText.setVisibility(View.VISIBLE);
        }
      }
    }

    /**
     * Acts only when a payment method exists. The card type is looked up by resource name among
     * engagementInfo's cards; when found, the row reads "<card name> - <last digits>" with a
     * matching image, and when not found the row is still made visible with its inflated text.
     * Either way the add link is relabeled to use a different card.
     */
    private void displayCreditCardOnFile() {
      if (engagementInfo != null) {
        if (engagementInfo.getPaymentMethod() != null) {
          LinearLayout credit_card_layout = (LinearLayout) v.findViewById(R.id.credit_card_layout);
          credit_card_layout.setVisibility(View.VISIBLE);
          TextView creditCardName = (TextView) v.findViewById(R.id.ccText);
          CreditCard creditCard = EngagementUtils.getCreditCardByResourceName(engagementInfo.getCreditCards(), engagementInfo
              .getPaymentMethod().getCreditCardResource());
          if (creditCard != null) {
            String creditCardDetails = creditCard.getName() + " - " + engagementInfo.getPaymentMethod().getLastDigits();
            creditCardName.setText(creditCardDetails);
            ImageView creditCardImage = (ImageView) v.findViewById(R.id.ccImage);
            creditCardImage.setImageResource(EngagementUtils.getCreditCardImageByName(creditCard.getName()));
          }

          TextView addNewCard = (TextView) v.findViewById(R.id.addCreditCard);
          addNewCard.setText(R.string.use_different_credit_card_text);
        }
      }
    }

    /**
     * The dialog quotes the trimmed code; couponListener handles the answer.
     */
    private void showAddCouponYesNoDialog() {
      EditText couponTextView = (EditText) v.findViewById(R.id.couponTextField);
      String messageText = getString(R.string.payment_info_apply_coupon_dialog_msg, couponTextView.getText().toString().trim());
      CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
      params.buildTwoButtonDialog(messageText, R.string.misc_yes, R.string.misc_no, true);
      CustomAlertDialogFragment.showDialog(this.getActivity(), COUPON_DIALOG, params, couponListener);
    }

    /**
     * Yes applies the code without starting the engagement, so the member presses Continue again
     * afterwards; No starts the engagement and ignores the typed code.
     */
    private CustomAlertDialogFragment.CustomAlertDialogListener couponListener = new CustomAlertDialogFragment.CustomAlertDialogListener() {

      @Override
      public void onPositiveClick(int which) {
        EditText couponTextView = (EditText) v.findViewById(R.id.couponTextField);
        applyCoupon(couponTextView.getText().toString().trim());
      }

      @Override
      public void onNegativeClick(int which) {
        startEngagement();
      }
    };

    /**
     * Blocks the start with an "add a credit card" dialog when no card is on file and the visit
     * will be billed, which includes every deferred billing case. Examples: zero cost, no card and
     * no deferred billing starts; deferred billing with no card shows the dialog even at zero
     * cost. The dialog's buttons do nothing, so the member stays on this screen.
     */
    private void startEngagement() {
      EditText couponTextView = (EditText) v.findViewById(R.id.couponTextField);
      couponTextView.requestFocus();
      if (engagementInfo.getPaymentMethod() == null && (engagementInfo.getEnabledDeferredBilling() || !engagementInfo.isZeroCostEngagement())) {
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildOneButtonDialog(getString(R.string.add_credit_card), R.string.misc_ok, false);
        CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
          @Override
          public void onPositiveClick(int which) {

          }

          @Override
          public void onNegativeClick(int which) {

          }
        };
        CustomAlertDialogFragment.showDialog(PaymentInfoFragment.this, "add a credit card", params, listener);
      } else {
        startVidyoEngagement();
      }
    }

    /**
     * On phones the CSR number goes through an underline format string and the whole label opens
     * the dialer with that number; on tablets the number is plain text with no click handler.
     * ACTION_DIAL only fills in the dialer and does not place the call.
     */
    private void addQuestionsText() {
      TextView ediErrorQuestions = (TextView) v.findViewById(R.id.ediErrorQuestions);
      InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
      boolean isTablet = getResources().getBoolean(R.bool.isTablet);
      final String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
      String phoneText = csrPhoneNumber;
      if (!isTablet) {
        phoneText = getString(R.string.misc_underline, csrPhoneNumber);
      }
      final String questionsText = getString(R.string.edicost_error_message_questions, phoneText);
      ediErrorQuestions.setText(Utils.fromHtml(questionsText));
      ediErrorQuestions.setVisibility(View.VISIBLE);
      if (!isTablet) {
        ediErrorQuestions.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + csrPhoneNumber));
            startActivity(intent);

          }
        });
      }
    }

    /**
     * Adds a headless responder to the activity's fragment manager; its outcome reaches the
     * activity's onStartVidyoEngagement or onStartVidyoEngagementError, not this fragment.
     */
    private void startVidyoEngagement() {
      FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
      StartVidyoEngagementResponderFragment responder = StartVidyoEngagementResponderFragment.newInstance(engagementInfo, true);
      ft.add(responder, "StartVidyoEngagementResponderFragment");
      ft.commit();
    }

    /**
     * Called by the activity's onCouponApplied. Writing the coupon's costs into engagementInfo
     * matters beyond the display: startEngagement's zero-cost check and any view rebuilt by
     * onCreateView read the new values.
     */
    public void afterCouponApplied(Coupon coupon) {
      final TextView couponTextView = (TextView) getView().findViewById(R.id.couponTextField);
      Button applyCouponBtn = (Button) getView().findViewById(R.id.btnApplyCoupon);
      // Clear the coupon text and show the applied code as hint
      couponTextView.setText("");
      couponTextView.setHint(coupon.getCouponCode());
      // Make coupon text and apply coupon button non-editable
      couponTextView.setEnabled(false);
      applyCouponBtn.setEnabled(false);
      applyCouponBtn.setBackgroundColor(Color.GRAY);
      // Update the engagement
      engagementInfo.setEngagementCost(coupon.getNewCost());
      engagementInfo.setEngagementExtensionCost(coupon.getNewExtensionCopay());
      engagementInfo.setZeroCostEngagement(coupon.isNewZeroCostEngagement());
      // If coupon engagement cost is zero then, don't show credit card
      if ((coupon.getNewCost() <= 0 && coupon.getNewExtensionCopay() <= 0 && !engagementInfo.isResidencyCheckRequired())
          || (coupon.getNewCost() <= 0 && coupon.getNewExtensionCopay() <= 0 && engagementInfo.isResidencyCheckRequired() && coupon.isResidencyOverride())) {
        LinearLayout ccInfoLayout = (LinearLayout) v.findViewById(R.id.ccInfoLayout);
        ccInfoLayout.setVisibility(View.GONE);
      }
      // Update the Copay text view
      TextView coPayTextView = (TextView) getView().findViewById(R.id.coPayTextField);
      NumberFormat format = NumberFormat.getCurrencyInstance();
      MemberAppData memberAppData = MemberAppData.getInstance();
      String currencyCode = memberAppData.getInstallationConfiguration().getCurrencyCode();
      format.setCurrency(Currency.getInstance(currencyCode));
      // The copay shows the coupon's new cost in the same currency format onCreateView uses.
      String costString = format.format(coupon.getNewCost());
      coPayTextView.setText(Utils.fromHtml(getString(R.string.conversation_copay_label) + "&nbsp;<font color='#1f952f'>"
          + costString));
      // Show the coupon applied label
      TextView couponAppliedLabe = (TextView) getView().findViewById(R.id.couponAppliedLabel);
      couponAppliedLabe.setVisibility(View.VISIBLE);
      // Show the views once coupon applied response received
      autoCouponPending = false;
      v.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a CouponResponderFragment built from the fragment's current engagementInfo and this
     * code; the reply reaches the activity's onCouponApplied, which calls afterCouponApplied.
     */
    private void applyCoupon(String couponCode) {
      FragmentManager fm = getActivity().getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      CouponResponderFragment responder = CouponResponderFragment.newInstance(engagementInfo, couponCode, true);
      ft.add(responder, "CouponResponderFragment");
      ft.commit();
    }
  }

  /**
   * Finishes whatever the flag says; the reply comes from the responder added in cancelFlow.
   */
  @Override
  public void onMatchmakerRequestCanceled(boolean bFinishAfterCancel) {
    Log.i(LOG_TAG, "matchmaker request canceled");
    finish();
  }

  /**
   * Only a first launch adds the fragment; after recreation the fragment manager restores the
   * existing retained fragment, and adding again would put a second one in android.R.id.content.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    Intent intent = getIntent();

    // These copies serve cancelFlow and onStartVidyoEngagement; the fragment reads its own from
    // the arguments.
    engagementInfo = intent.getParcelableExtra(ENGAGEMENT_INFO);
    speedPass = intent.getParcelableExtra(SPEED_PASS);

    if (savedInstanceState == null) {
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      Fragment fragment = new PaymentInfoFragment();
      fragment.setArguments(intent.getExtras());
      ft.add(android.R.id.content, fragment);
      ft.commit();
    }
  }

  /**
   * The cast relies on this activity placing only a PaymentInfoFragment in android.R.id.content.
   */
  @Override
  public void onCouponApplied(EngagementInfo engagementInfo, Coupon coupon) {
    PaymentInfoFragment paymentInfoFragment = (PaymentInfoFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
    paymentInfoFragment.afterCouponApplied(coupon);
  }

  /**
   * The visit is tracked only when trackers are configured and the info is non-null. The waiting
   * room video is shown unless a speed pass is present and eligible: a null or ineligible pass
   * gives true, an eligible one false. Finishing removes the payment screen so back does not
   * return to it.
   */
  @Override
  public void onStartVidyoEngagement(EngagementInfo engagementInfo, AnalyticsData analyticsData) {
    MemberAppData memberAppData = MemberAppData.getInstance();
    EventTrackerCollection eventTrackers = memberAppData.getEventTrackerCollection();
    if (eventTrackers != null && null != engagementInfo) {
      eventTrackers.trackVisit(engagementInfo, analyticsData);
    }
    boolean showWaitingRoomVideo = true;
    if (speedPass != null) {
      if (!speedPass.getSpeedPassEligible()) {
        showWaitingRoomVideo = true;
      } else {
        showWaitingRoomVideo = false;
      }
    }
    Intent intent = WaitingRoomActivity.makeIntent(this, engagementInfo, showWaitingRoomVideo);
    startActivity(intent);
    finish();
  }

  /**
   * Maps each known failure to a one-button dialog; reasons not listed here show nothing and leave
   * the member on the payment screen.
   */
  @Override
  public void onStartVidyoEngagementError(EngagementInfo engagementInfo, @NonNull RestClientErrorReason restClientErrorReason) {
    // Declined and invalid cards share one message; the member can then pick another card and
    // press Continue again.
    if (RestClientErrorReason.CREDIT_CARD_DECLINED_ERROR.equals(restClientErrorReason)
        || RestClientErrorReason.CREDIT_CARD_VALIDATION_ERROR.equals(restClientErrorReason)) {
      CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
      params.buildOneButtonDialog(R.string.credit_card_declined_error, R.string.misc_ok, true);
      CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {

        @Override
        public void onPositiveClick(int which) {
          // Nothing required here
        }

        @Override
        public void onNegativeClick(int which) {
          // Nothing required here
        }
      };
      CustomAlertDialogFragment.showDialog(this, "creditcard_declined_error", params, listener);
    } else if (RestClientErrorReason.CREDIT_CARD_RESIDENCY_CHECK_FAILED.equals(restClientErrorReason)) {
      // The message names the state of the member's current residence from MemberAppData.
      MemberAppData memberAppData = MemberAppData.getInstance();
      State state = memberAppData.getCurrentResidence();
      CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
      params.buildOneButtonDialog(getString(R.string.credit_card_residency_check_error, state.getName()), R.string.misc_ok, true);
      CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
        @Override
        public void onPositiveClick(int which) {
          // Nothing to be done here.
        }

        @Override
        public void onNegativeClick(int which) {
          // Nothing to be done here.
        }
      };
      CustomAlertDialogFragment.showDialog(this, "creditcard_residency_check_error", params, listener);
    } else if (RestClientErrorReason.ENG_EXPIRED.equals(restClientErrorReason)) {
      // The appointment extra exists only when makeIntent got one; with a non-blank practice phone
      // the message offers that number.
      Appointment appointment = getIntent().getParcelableExtra(APPOINTMENT);
      String messageText;
      if (appointment != null && !Utils.isBlank(appointment.getPracticePhoneNumber())) {
        messageText = getString(R.string.appointment_error_expired_call, appointment.getPracticePhoneNumber());
      } else {
        messageText = getString(R.string.appointment_error_expired);
      }
      CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
      params.buildOneButtonDialog(Utils.fromHtml(messageText), R.string.misc_ok, false);
      CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {

        @Override
        public void onPositiveClick(int which) {
          // CLEAR_TOP brings an existing appointments screen to the top and closes the activities
          // above it, then this one finishes.
          Intent intent = new Intent(PaymentInfoActivity.this, ShowAppointmentsActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
          finish();

        }

        @Override
        public void onNegativeClick(int which) {
        }
      };
      CustomAlertDialogFragment.showDialog(this, "eng_expired", params, listener);
    } else if (RestClientErrorReason.ENG_INVALID_DISPOSITION.equals(restClientErrorReason)) {
      // Falls back to the installation's CSR number when no practice phone is known, so the
      // message still has a number to show.
      Appointment appointment = getIntent().getParcelableExtra(APPOINTMENT);
      String phoneNumber;
      if (appointment != null && !Utils.isBlank(appointment.getPracticePhoneNumber())) {
        phoneNumber = appointment.getPracticePhoneNumber();
      } else {
        MemberAppData memberAppData = MemberAppData.getInstance();
        phoneNumber = memberAppData.getInstallationConfiguration().getCsrPhoneNumber();
      }
      String messageText = getString(R.string.appointment_error_invalid, phoneNumber);
      CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
      params.buildOneButtonDialog(Utils.fromHtml(messageText), R.string.misc_ok, false);
      CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {

        @Override
        public void onPositiveClick(int which) {
          Intent intent = new Intent(PaymentInfoActivity.this, ShowAppointmentsActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
          finish();

        }

        @Override
        public void onNegativeClick(int which) {
        }
      };
      CustomAlertDialogFragment.showDialog(this, "invalid_disposition", params, listener);
    } else if (RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE.equals(restClientErrorReason)
        || RestClientErrorReason.PROVIDER_BUSY.equals(restClientErrorReason)
        || RestClientErrorReason.PROVIDER_NOT_AVAILABLE.equals(restClientErrorReason)
        || RestClientErrorReason.PROVIDER_OFFLINE.equals(restClientErrorReason)
        || RestClientErrorReason.PROVIDER_NOT_LICENSED_FOR_MEMBER_STATE.equals(restClientErrorReason)
        || RestClientErrorReason.WAITING_ROOM_ACCESS_DENIED.equals(restClientErrorReason)) {
      // Uses the callback's engagementInfo parameter, which shadows the field, to name the
      // provider by first and last name.
      Provider provider = engagementInfo.getProvider();
      String providerName = provider.getFirstName() + " " + provider.getLastName();
      String messageText = getString(R.string.provider_not_available, providerName);
      CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
      params.buildOneButtonDialog(Utils.fromHtml(messageText), R.string.misc_ok, false);
      CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
        @Override
        public void onPositiveClick(int which) {
          // Nothing to do here
        }

        @Override
        public void onNegativeClick(int which) {
          // Nothing to do here
        }
      };
      CustomAlertDialogFragment.showDialog(this, "provider_not_available", params, listener);
    }
  }

  /**
   * The positive button runs cancelFlow; the negative one leaves the screen as it is.
   */
  private void confirmAndCancel() {
    CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
    params.buildTwoButtonDialog(getString(R.string.matchmaker_search_cancel_verify), R.string.matchmaker_search_cancel_button,
        R.string.matchmaker_search_goback_button, true /* canBeCanceled */);
    CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
      @Override
      public void onPositiveClick(int which) {
        cancelFlow();
      }

      @Override
      public void onNegativeClick(int which) {
        // do nothing here
      }
    };
    CustomAlertDialogFragment.showDialog(this, VERIFY_CANCEL_TAG, params, listener);
  }

  /**
   * Matchmaker conversations remove any earlier cancel responder with the same tag before adding a
   * fresh one for the dependent, and the activity finishes later in onMatchmakerRequestCanceled.
   * commitAllowingStateLoss lets the commit go through from a dialog click even after state is
   * saved. Other engagements finish at once.
   */
  private void cancelFlow() {
    if (engagementInfo.isMatchmakerConversation()) {
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      Fragment fragment = fm.findFragmentByTag("matchmakerCancelRequestResponder");
      if (fragment != null) {
        ft.remove(fragment);
      }
      Fragment responderFragment = MatchmakerCancelRequestResponderFragment.newInstance(engagementInfo.getDependent(), true);
      ft.add(responderFragment, "matchmakerCancelRequestResponder");
      ft.commitAllowingStateLoss();
    } else {
      finish();
    }
  }
}
