/*
 * Shows one provider's details and lets the member either book an appointment slot or start a
 * visit now. The activity requires a device token and account key. It reads its intent extras and
 * passes those same extras as arguments to a ProviderInfoFragment, which fills the layout from
 * Provider and ProviderInfo. Headless responder fragments report back to the activity through
 * listener interfaces, and the activity forwards provider-info updates and speed-pass answers to
 * its fragment. Starting a visit runs an optional speed-pass check and SpeedPassActivity, then an
 * optional dependents lookup, before StartVisitActivity is launched and this activity finishes.
 */
package com.taldavo.android.member.activity.providers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.appointments.RequestAppointmentActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.messages.NewMessageActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.SpeedPass;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.provider.info.Language;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.MobileAvailability;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.fragment.CheckSpeedPassResponderFragment;
import com.taldavo.android.member.fragment.DatePickerDialogFragment;
import com.taldavo.android.member.fragment.MemberDependentResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.fragment.ProviderInfoResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.EngagementUtils;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.taldavo.android.member.widget.ExpandableTextView;

import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.Date;

/**
 * Activity to show the details about a provider
 */
public class ShowProviderDetailActivity extends BaseApplicationFragmentActivity implements OnProviderInfoButtonClickedListener,
    MemberDependentResponderFragment.OnExistingDependentListener, ProviderInfoResponderFragment.OnProviderInfoUpdatedListener,
    CheckSpeedPassResponderFragment.OnCheckSpeedPassListener {


  /**
   * The intent extras and the fragment arguments share these keys, because onCreate hands the
   * intent extras to the fragment unchanged as its arguments.
   */
  private static final String PROVIDER_INFO = "providerInfo";
  private static final String PRACTICE = "practice";
  private static final String PROVIDER = "provider";
  private static final String OTHER_PROVIDERS_AVAILABLE = "otherProvidersAvailable";
  private static final String SCHEDULE_MODE = "scheduleMode";

  /**
   * The appointment date travels as an ISO date-time string formatted in the member's time zone,
   * not as a Calendar, and is parsed back by each reader.
   */
  private static final String APPOINTMENT_DATE = "appointmentDate";
  private static final String SHOW_APPOINTMENT_DATE_DROPDOWN = "showAppointmentDateDropdown";

  /**
   * The tags let the code find an existing responder or dialog and remove it before adding a new
   * one, so only one of each stays added.
   */
  private static final String PROVIDER_INFO_RESPONDER_TAG = "ProviderInfoResponder";
  public static final String CHECK_SPEED_PASS_RESPONDER_TAG = "CheckSpeedPassResponderFragment";
  private static final String DATE_PICKER_TAG = "datePickerDialog";

  /**
   * Builds the launch intent. A null appointmentDate adds no APPOINTMENT_DATE extra, so the
   * receiver leaves its own appointmentDate unset.
   */
  public static Intent makeIntent(Context packageContext, Practice practice, Provider provider, ProviderInfo providerInfo,
      boolean otherProvidersAvailable, boolean scheduleMode, Calendar appointmentDate, boolean showAppointmentDateDropdown) {
    Intent intent = new Intent(packageContext, ShowProviderDetailActivity.class);
    intent.putExtra(PRACTICE, practice);
    intent.putExtra(PROVIDER, provider);
    intent.putExtra(PROVIDER_INFO, providerInfo);
    intent.putExtra(OTHER_PROVIDERS_AVAILABLE, otherProvidersAvailable);
    intent.putExtra(SCHEDULE_MODE, scheduleMode);
    if (appointmentDate != null) {
      intent.putExtra(APPOINTMENT_DATE, Utils.formatISODateTime(appointmentDate.getTime(),
          Utils.getMemberTimeZone(packageContext)));
    }
    intent.putExtra(SHOW_APPOINTMENT_DATE_DROPDOWN, showAppointmentDateDropdown);
    return intent;
  }

  boolean dualPane;

  /**
   * Set only when onCreate creates and adds the fragment, so the forwarding callbacks at the
   * bottom check it for null first.
   */
  protected ProviderInfoFragment providerInfoFragment;


  /**
   * Read from the intent in onCreate and passed on to StartVisitActivity when the dependents
   * lookup answers.
   */
  private boolean otherProvidersAvailable;

  /**
   * Taken from the intent and used when the dependents lookup launches StartVisitActivity.
   */
  private Provider provider;

  /**
   * Parsed from the intent's ISO string and expressed in the member's time zone; null when the
   * extra is missing or unparseable.
   */
  private Calendar appointmentDate;

  /**
   * Static, so a value set true by one screen carries into every later instance for the life of
   * the process. It is set back to false when a new visit flow starts.
   */
  private static boolean speedPassOffered = false;

  /**
   * Without a device token or account key, only requestLogin(false) runs: no content view is set
   * and every field stays at its default.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    MemberAppData memberAppData = MemberAppData.getInstance();

    if ((memberAppData.getDeviceToken() == null) || (memberAppData.getAccountKey() == null)) {
      requestLogin(false);
    } else {
      Intent intent = getIntent();
      provider = intent.getParcelableExtra(PROVIDER);
      otherProvidersAvailable = intent.getBooleanExtra(OTHER_PROVIDERS_AVAILABLE, false);
      String appointmentDateString = intent.getStringExtra(APPOINTMENT_DATE);
      // Calendar.setTimeZone after setTime keeps the same instant and only recomputes the calendar
      // fields in the member's zone. A string that Utils.parseISODateTime cannot parse leaves
      // appointmentDate null.
      if (appointmentDateString != null) {
        Date tempDate = Utils.parseISODateTime(appointmentDateString);
        if (tempDate != null) {
          appointmentDate = Calendar.getInstance();
          appointmentDate.setTime(tempDate);
          appointmentDate.setTimeZone(Utils.getMemberTimeZone(this));
        } else {
          appointmentDate = null;
        }
      }

      setContentView(R.layout.provider_details);
      // On recreation the fragment manager restores the fragments it already holds, so adding them
      // again here would create duplicates.
      if (savedInstanceState == null) {
        providerInfoFragment = new ProviderInfoFragment();
        // The fragment reads PRACTICE, PROVIDER, PROVIDER_INFO and the other keys from these
        // extras, so both sides must keep using the same constants.
        providerInfoFragment.setArguments(getIntent().getExtras());

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.provider_details_content, providerInfoFragment);

        // Added with a tag and no container, so it lives as a headless fragment with no view.
        MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
        ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");

        ft.commit();
      }
    }
  }

  /**
   * Request code 100 comes from the appointment request started by a slot button; whatever the
   * result, this screen finishes, and result code 5 is first passed up to the caller. Request code
   * 1 with result code 2 is the SpeedPassActivity outcome, and it goes to the fragment, which
   * continues the visit flow.
   */
  @Override
  public void onActivityResult (int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 100) {
      if (resultCode == 5) {
        setResult(5);
      }
      // we can just leave if starting the visit
      finish();
    }
    if ((requestCode == 1) && (resultCode == 2)) {
      providerInfoFragment.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * The home (up) button behaves like back, and the item is still passed to super, whose return
   * value is returned.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {

      onBackPressed();

    }
    return (super.onOptionsItemSelected(item));
  }


  /**
   * A detail pane that takes all of its state from its arguments, reads them in onCreateView and
   * reacts to responder callbacks that the host activity forwards. The static speed-pass flag of
   * the outer class is shared across instances.
   */
  public static class ProviderInfoFragment extends TrackingFragment implements ProviderInfoResponderFragment.OnProviderInfoUpdatedListener,
      CheckSpeedPassResponderFragment.OnCheckSpeedPassListener {

    /**
     * Filled from the arguments each time onCreateView runs. The handlers and callbacks below read
     * these fields instead of the arguments.
     */
    Practice practice;
    Provider provider;
    ProviderInfo providerInfo;
    boolean otherProvidersAvailable;
    Calendar appointmentDate;
    boolean showAppointmentDateDropdown;
    boolean scheduleMode;
    /**
     * The selector, the adapter and the no-availability text are kept as fields because
     * onProviderInfoUpdated refreshes them after the view is built. The adapter is created only in
     * schedule mode.
     */
    TextView appointmentTimeSelector;
    AppointmentTimeAdapter appointmentTimeAdapter;
    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    OnProviderInfoButtonClickedListener listener;
    TextView noAvailabilityText;

    /**
     * Uses the same keys as makeIntent plus an "index" argument. The context is used only to get
     * the member's time zone for formatting the date.
     */
    public static ProviderInfoFragment newInstance(int index, Practice practice, Provider provider, ProviderInfo providerInfo,
        boolean otherProvidersAvailable, boolean scheduleMode, Calendar appointmentDate, boolean showAppointmentDateDropdown,
        Context context) {
      ProviderInfoFragment f = new ProviderInfoFragment();
      Bundle args = new Bundle();
      args.putInt("index", index);
      args.putParcelable(PRACTICE, practice);
      args.putParcelable(PROVIDER, provider);
      args.putParcelable(PROVIDER_INFO, providerInfo);
      args.putBoolean(OTHER_PROVIDERS_AVAILABLE, otherProvidersAvailable);
      args.putBoolean(SCHEDULE_MODE, scheduleMode);
      if (appointmentDate != null) {
        args.putString(APPOINTMENT_DATE, Utils.formatISODateTime(appointmentDate.getTime(),
            Utils.getMemberTimeZone(context)));
      }
      args.putBoolean(SHOW_APPOINTMENT_DATE_DROPDOWN, showAppointmentDateDropdown);
      f.setArguments(args);
      return f;
    }

    /**
     * The host has to implement OnProviderInfoButtonClickedListener; otherwise a
     * ClassCastException naming the activity is thrown and the attach fails at once.
     */
    @Override
    public void onAttach(Activity activity) {
      super.onAttach(activity);
      try {
        listener = (OnProviderInfoButtonClickedListener) activity;
      } catch (ClassCastException e) {
        throw new ClassCastException(activity.toString() + " must implement OnProviderInfoButtonClickedListener");
      }

    }

    @Override
    public void onDetach() {
      super.onDetach();
      this.listener = null;
    }


    /**
     * Returns the "index" argument, or 0 when it is absent, as it is for a fragment whose
     * arguments came from the activity's intent extras.
     */
    public int getShownIndex() {
      return getArguments().getInt("index", 0);
    }

    /**
     * On Wi-Fi the visit flow starts straight away. Off Wi-Fi, when limited-bandwidth video is
     * allowed, a two-button dialog appears: its positive button starts the flow anyway and its
     * negative button does nothing. Otherwise a one-button notice appears and no visit starts.
     */
    private final View.OnClickListener talkClickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Activity activity = getActivity();
        // A null activity means the fragment is no longer attached, so the click is ignored.
        if (activity != null) {
          boolean allowLimitedBandwidthVideo = EngagementUtils.isAllowLimitedBandwidthVideo();

          if (!Utils.isWifiConnected(getActivity())) {
            if (allowLimitedBandwidthVideo) {
              CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
              params.buildTwoButtonDialog(ProviderInfoFragment.this.getString(R.string.provider_details_forceWifiVidyoConnectivity_description),
                  R.string.provider_details_wifi_connect, R.string.provider_details_wifi_try_later, true);
              params.setPositiveButtonTextStyleId(R.style.TextAppearance_TaldaVo_Nano);
              params.setNegativeButtonTextStyleId(R.style.TextAppearance_TaldaVo_Nano);

              CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {

                @Override
                public void onPositiveClick(int id) {
                  ProviderInfoFragment.this.startVidyoActivity();

                }

                @Override
                public void onNegativeClick(int id) {
                }

              };

              CustomAlertDialogFragment.showDialog(ProviderInfoFragment.this.getActivity(),
                  "wants_wifi", params, listener);

            } else {
              CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
              params.buildOneButtonDialog(R.string.provider_details_wifi_required, R.string.misc_ok, true);

              CustomAlertDialogFragment.showDialog(ProviderInfoFragment.this.getActivity(),
                  "needs_wifi", params, null);
            }
          } else {
            ProviderInfoFragment.this.startVidyoActivity();
          }
        }
      }
    };

    /**
     * AppointmentTimeAdapter attaches this listener to the slot views. Only an
     * AppointmentTimeButton acts, since it carries the practice, provider and slot time. The
     * request is started from the activity with code 100, so the activity's onActivityResult gets
     * the result and closes this screen.
     */
    private final View.OnClickListener requestAppointmentClickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // make sure we're still added to an activity
        FragmentActivity activity = ProviderInfoFragment.this.getActivity();
        if (activity == null) {
          return;
        }
        if (v instanceof AppointmentTimeButton) {
          AppointmentTimeButton button = (AppointmentTimeButton) v;
          Intent intent = RequestAppointmentActivity.makeIntent(activity, button.getPractice(), button.getProvider(),
              button.getAppointmentTime(), showAppointmentDateDropdown);
          activity.startActivityForResult(intent, 100);
        }
      }
    };

    /**
     * Delegates to the host, which opens NewMessageActivity. The null check covers clicks that
     * arrive after onDetach.
     */
    private final View.OnClickListener messageClickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onMessageClicked(provider, providerInfo);
        }
      }
    };

    /**
     * Returns null when there is no container, and also when the provider or provider info is
     * missing. Otherwise it copies the arguments into fields and fills each section, hiding a
     * section and its label or divider when its data is absent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
      if (container == null) {
        return null;
      }
      MemberAppData memAppData = MemberAppData.getInstance();
      View providerDetailsView = inflater.inflate(R.layout.provider_details_fragment, container, false);
      practice = getArguments().getParcelable(PRACTICE);
      provider = getArguments().getParcelable(PROVIDER);
      providerInfo = getArguments().getParcelable(PROVIDER_INFO);
      otherProvidersAvailable = getArguments().getBoolean(OTHER_PROVIDERS_AVAILABLE);
      showAppointmentDateDropdown = getArguments().getBoolean(SHOW_APPOINTMENT_DATE_DROPDOWN);
      scheduleMode = getArguments().getBoolean(SCHEDULE_MODE);
      String appointmentDateString = getArguments().getString(APPOINTMENT_DATE);
      if (appointmentDateString != null) {
        Date tempDate = Utils.parseISODateTime(appointmentDateString);
        if (tempDate != null) {
          appointmentDate = Calendar.getInstance();
          appointmentDate.setTime(tempDate);
          appointmentDate.setTimeZone(Utils.getMemberTimeZone(this.getContext()));
        } else {
          appointmentDate = null;
        }
      }

      if ((provider != null) && (providerInfo != null)) {

        ImageView imageView1 = (ImageView) providerDetailsView.findViewById(R.id.provider_details_image);
        // The large image arrives as Base64 text, is decoded to bytes and then to a bitmap.
        // Without an image, the ImageView keeps whatever the layout gives it.
        if (providerInfo.getLargeImage() != null) {
          byte[] decodedString = Base64.decode(providerInfo.getLargeImage(), Base64.DEFAULT);
          Bitmap providerImageBitMap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
          imageView1.setImageBitmap(providerImageBitMap);
        }
        TextView textView1 = (TextView) providerDetailsView.findViewById(R.id.provider_details_first_name_last_name);
        textView1.setText(getString(R.string.providerDetails_details_name, provider.getFirstName(), provider.getLastName()));
        textView1.setSelected(true);

        TextView textView2 = (TextView) providerDetailsView.findViewById(R.id.provider_details_specialty);
        textView2.setText(provider.getSpecialty().getTitle());


        RatingBar ratingBar = (RatingBar) providerDetailsView.findViewById(R.id.provider_details_ratingBar);
        // The rating bar always has five stars, and the rating is passed through unchanged.
        ratingBar.setNumStars(5);
        ratingBar.setRating(providerInfo.getRating());


        View scheduleAppointmentView = providerDetailsView.findViewById(R.id.provider_details_appointment_info_section);
        TextView scheduleAppointmentText = (TextView) providerDetailsView.findViewById(R.id.provider_details_appointment_date);
        appointmentTimeSelector = (TextView) providerDetailsView.findViewById(R.id.provider_details_appointment_date_selector);
        GridView availabilityGrid = (GridView) providerDetailsView.findViewById(R.id.provider_details_availability_grid);
        noAvailabilityText = (TextView) providerDetailsView.findViewById(R.id.provider_details_no_availability_text);
        View cannotPrescribeView = providerDetailsView.findViewById(R.id.provider_details_cannot_prescribe_section);
        View cannotPrescribeDivider = providerDetailsView.findViewById(R.id.provider_details_cannot_prescribe_divider);
        TextView availableNowText = (TextView) providerDetailsView.findViewById(R.id.provider_details_available_now);
        TextView warningTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_warning);
        TextView costTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_cost);
        TextView languagesTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_languages);
        TextView educationTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_education);
        TextView yearsExperienceTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_yearsExperience);
        Button talkNowButton = (Button) providerDetailsView.findViewById(R.id.provider_details_btnTalkNow);
        View messageSection = providerDetailsView.findViewById(R.id.provider_details_btnMessage_section);
        Button messageButton = (Button) providerDetailsView.findViewById(R.id.provider_details_btnMessage_button);
        ExpandableTextView textGreetingView = (ExpandableTextView) providerDetailsView.findViewById(R.id.provider_details_text_greeting);

        View certificationsSection = providerDetailsView.findViewById(R.id.provider_details_certifications_section);
        TextView certificationsTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_certifications);

        // In schedule mode the talk-now path is switched off and hidden, and the appointment
        // section is shown. The date is either a pickable selector (dropdown) or fixed text, and
        // both branches format appointmentDate, so this mode expects the arguments to carry a
        // parseable APPOINTMENT_DATE.
        if (scheduleMode) {
          availableNowText.setVisibility(View.INVISIBLE);
          talkNowButton.setOnClickListener(null);
          talkNowButton.setEnabled(false);
          talkNowButton.setVisibility(View.GONE);
          scheduleAppointmentView.setVisibility(View.VISIBLE);
          if (showAppointmentDateDropdown) {
            String dateText = Utils.formatAppointmentDate(getContext(), appointmentDate.getTime());

            appointmentTimeSelector.setText(dateText);
            appointmentTimeSelector.setVisibility(View.VISIBLE);
            // Acts only on ACTION_UP and returns false, so the view still gets its normal touch
            // handling. The picker's start date comes from parsing the shown text back with
            // parseAppointmentDate. Blank text falls back to the current moment in the member's
            // time zone.
            appointmentTimeSelector.setOnTouchListener(new View.OnTouchListener() {

              @Override
              public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                  Calendar initialDate = null;
                  String dateText = appointmentTimeSelector.getText().toString();
                  if (!"".equals(dateText.trim())) {
                    Date date = Utils.parseAppointmentDate(getContext(), dateText);
                    initialDate = Calendar.getInstance();
                    initialDate.setTime(date);
                    initialDate.setTimeZone(Utils.getMemberTimeZone(getContext()));
                  }

                  // Any earlier picker is removed in the same transaction that shows the new one,
                  // so only one dialog exists under DATE_PICKER_TAG. show(ft, tag) commits that
                  // transaction, and executePendingTransactions runs it at once.
                  FragmentTransaction ft = getFragmentManager().beginTransaction();
                  Fragment prev = getFragmentManager().findFragmentByTag(DATE_PICKER_TAG);
                  if (prev != null) {
                    ft.remove(prev);
                  }

                  DatePickerDialogFragment datePickerFragment = DatePickerDialogFragment.newInstance();
                  if (initialDate == null) {
                    initialDate = Calendar.getInstance();
                    initialDate.setTimeZone(Utils.getMemberTimeZone(getContext()));
                  }
                  datePickerFragment.setInitialDate(initialDate);
                  // Past dates are turned off in the picker.
                  datePickerFragment.setAllowPastDates(false);
                  datePickerFragment.setListener(new DatePickerDialogFragment.DatePickerDialogFragmentListener() {

                    // Stores the chosen date, updates the selector text and replaces any
                    // ProviderInfoResponderFragment with a new one for that date. Its answer
                    // reaches the activity's onProviderInfoUpdated, which forwards it to this
                    // fragment so the slot grid refreshes.
                    @Override
                    public void onDateSet(DatePicker view, Calendar date) {
                      appointmentDate = date;
                      String dateText = Utils.formatAppointmentDate(getContext(), date.getTime());
                      appointmentTimeSelector.setText(dateText);

                      FragmentManager fm = getFragmentManager();
                      FragmentTransaction ft = fm.beginTransaction();

                      ProviderInfoResponderFragment responder = (ProviderInfoResponderFragment) fm
                          .findFragmentByTag(PROVIDER_INFO_RESPONDER_TAG);

                      if (responder != null) {
                        ft.remove(responder);
                      }

                      // The date is sent as an ISO string in the member's time zone, or as an
                      // empty string when no date is set.
                      String s = appointmentDate != null ? Utils.formatISODateTime(appointmentDate.getTime(),
                          Utils.getMemberTimeZone(getContext()))
                          : "";

                      responder = ProviderInfoResponderFragment.newInstance(provider, true, s, true);

                      ft.add(responder, PROVIDER_INFO_RESPONDER_TAG);

                      // commitAllowingStateLoss lets the commit go through without throwing if the
                      // picker callback runs after the activity has saved its state.
                      ft.commitAllowingStateLoss();
                    }

                    @Override
                    public void onDateChanged(Calendar date) {
                    }
                  });
                  datePickerFragment.show(ft, DATE_PICKER_TAG);
                  getFragmentManager().executePendingTransactions();
                }
                return false;
              }
            });
          } else {
            // The first character is upper-cased before the text goes into the sentence format;
            // for example, "today" becomes "Today". The rest of the text is kept as it is.
            String dateText = Utils.formatAppointmentDate(getContext(), appointmentDate.getTime());

            scheduleAppointmentText.setText(String.format(Utils.getSupportedLocale(getContext()),
                getString(R.string.providerDetails_schedule_appointment_text),
                dateText.substring(0, 1).toUpperCase()
                    + dateText.substring(1)));
            scheduleAppointmentText.setVisibility(View.VISIBLE);
          }

          // A null or empty slot array shows the no-availability text. The adapter still receives
          // that array together with the formatted versions of the slots.
          String[] availableAppointmentTimeSlots = providerInfo.getAvailableAppointmentTimeSlots();
          if ((availableAppointmentTimeSlots == null) || (availableAppointmentTimeSlots.length == 0)) {
            noAvailabilityText.setVisibility(View.VISIBLE);
          } else {
            noAvailabilityText.setVisibility(View.GONE);
          }
          appointmentTimeAdapter = new AppointmentTimeAdapter(getContext(), practice, provider, availableAppointmentTimeSlots,
              providerInfo.getFormattedAvailableAppointmentTimeSlots(getContext()), requestAppointmentClickListener);
          availabilityGrid.setAdapter(appointmentTimeAdapter);
          appointmentTimeAdapter.notifyDataSetChanged();
          availabilityGrid.setVisibility(View.VISIBLE);
        } else {
          // The button starts out enabled here. The availability checks below, and the admittance
          // checks after them, may disable it again.
          talkNowButton.setOnClickListener(talkClickListener);
          talkNowButton.setEnabled(true);
          // If mobileAvailability is null, then use available values from the provider
          MobileAvailability availability = providerInfo.getAvailability();
          if (availability == null) {
            availability = provider.getMobileAvailability();
          }
          int patientsWaiting = providerInfo.getPatientsWaiting();

          // WEB_AVAILABLE shows the available text. WEB_BUSY shows a waiting count: 0 or 1 uses
          // the singular string, 3 uses the plural string with 3, and a negative count leaves the
          // text unchanged while the button still turns orange. Any other value, null included,
          // shows the provider as unavailable and disables the button.
          if (MobileAvailability.WEB_AVAILABLE.equals(availability)) {
            availableNowText.setText(R.string.home_provider_available);
            availableNowText.setTextColor(getResources().getColor(R.color.provider_available));
            talkNowButton.setText(R.string.home_providerButtons_talk);
          } else if (MobileAvailability.WEB_BUSY.equals(availability)) {
            String patientsWaitingStr = null;
            if ((patientsWaiting == 1) || (patientsWaiting == 0)) {
              patientsWaitingStr = getString(R.string.home_provider_patients_waiting_one);
            } else if (patientsWaiting > 1) {
              patientsWaitingStr = getString(R.string.home_provider_patients_waiting_many, patientsWaiting);
            }
            if (patientsWaitingStr != null) {
              availableNowText.setText(patientsWaitingStr);
              availableNowText.setTextColor(getResources().getColor(R.color.provider_busy));
              talkNowButton.setText(R.string.home_providerButtons_wait);
            }
            talkNowButton.setBackgroundResource(R.drawable.btn_orange);
          } else {
            availableNowText.setText(R.string.home_provider_unavailable);
            availableNowText.setTextColor(getResources().getColor(R.color.provider_unavilable));
            talkNowButton.setText(R.string.home_providerButtons_talk);
            talkNowButton.setOnClickListener(null);
            talkNowButton.setEnabled(false);
          }
        }

        // When the provider accepts secure messages, the whole section and its button both open a
        // message. Otherwise both are detached and the section is hidden.
        if (providerInfo.isAcceptsSecureMessages()) {
          messageSection.setOnClickListener(messageClickListener);
          messageButton.setOnClickListener(messageClickListener);
          messageButton.setEnabled(true);
          messageSection.setVisibility(View.VISIBLE);
        } else {
          messageSection.setOnClickListener(null);
          messageButton.setOnClickListener(null);
          messageButton.setEnabled(false);
          messageSection.setVisibility(View.GONE);
        }

        // The three block reasons disable talk-now and are checked first, so a block reason hides
        // any warning. The warnings are used only when none of them matches. "poolConstrained" and
        // "other" as block reasons share the same text.
        String warningText = null;

        if (providerInfo.getAdmittance() != null) {
          String blockReason = providerInfo.getAdmittance().getBlockReason();
          String warning = providerInfo.getAdmittance().getWarning();

          if ("noRelationship".equals(blockReason)) {
            talkNowButton.setEnabled(false);
            warningText = getString(R.string.providerDetails_block_noRelationship);
          } else if ("poolConstrained".equals(blockReason)) {
            talkNowButton.setEnabled(false);
            warningText = getString(R.string.providerDetails_block_other);
          } else if ("other".equals(blockReason)) {
            talkNowButton.setEnabled(false);
            warningText = getString(R.string.providerDetails_block_other);
          } else if ("confirmRelationship".equals(warning)) {
            warningText = getString(R.string.providerDetails_warning_confirmRelationship);
          } else if ("poolConstrained".equals(warning)) {
            warningText = getString(R.string.providerDetails_warning_poolConstrained);
          }
        }

        if (warningText != null) {
          warningTextView.setText(warningText);
          warningTextView.setVisibility(View.VISIBLE);
        } else {
          warningTextView.setVisibility(View.GONE);
        }

        // With no residence on record, the cannot-prescribe section is shown (its divider is left
        // as it is) and an error is logged, with an exception attached to carry a stack trace.
        // Otherwise the section shows only when its label is not blank and either the provider
        // cannot prescribe or the state has Rx disabled.
        State currentResidence = memAppData.getCurrentResidence();

        String cannotPrescribeLabel = getString(R.string.providerDetails_cannot_prescribe_label);

        if (currentResidence == null) {
          cannotPrescribeView.setVisibility(View.VISIBLE);
          String msg = "Member does not have active residence information";
          LogUtil.e(getTag(), msg, new InvalidParameterException(msg));
        } else if (!Utils.isBlank(cannotPrescribeLabel) && (!(provider.isCanPrescribe()) || currentResidence.isRxDisabled())) {
          cannotPrescribeView.setVisibility(View.VISIBLE);
          cannotPrescribeDivider.setVisibility(View.VISIBLE);
        } else {
          cannotPrescribeView.setVisibility(View.GONE);
          cannotPrescribeDivider.setVisibility(View.GONE);
        }

        // Tracks whether any detail row got content. Cost, practice name, languages, greeting and
        // the education or years-of-experience rows clear it, while certifications do not. If
        // nothing clears it, the whole info section is hidden.
        boolean hasNoDetailInfo = true;

        // A zero cost hides the cost row and its divider. Otherwise the member cost is formatted
        // into the cost string.
        if (providerInfo.isCostIsZero()) {
          View costSectionView = providerDetailsView.findViewById(R.id.provider_details_cost_section);
          costSectionView.setVisibility(View.GONE);
          View costDividerView = providerDetailsView.findViewById(R.id.provider_details_cost_divider);
          costDividerView.setVisibility(View.GONE);
        } else {
          costTextView.setText(getString(R.string.providerDetails_cost, providerInfo.getMemberCost()));
          hasNoDetailInfo = false;
        }

        if ((providerInfo.getPracticeName() != null) && (providerInfo.getPracticeName().length() > 0)) {
          hasNoDetailInfo = false;
        }

        // Joins the display names with the delimiter and a space after it. For example, three
        // languages A, B and C with a "," delimiter give "A, B, C". A null or empty array hides
        // the row, its label and its divider.
        if ((providerInfo.getLanguages() != null) && (providerInfo.getLanguages().length > 0)) {
          StringBuilder stringBuilder = new StringBuilder();

          String delimiter = getString(R.string.format_list_delimiter);
          Language[] languages = providerInfo.getLanguages();
          stringBuilder.append(languages[0].getDisplayName());

          for (int i = 1; i < languages.length; i++) {
            stringBuilder.append(delimiter);
            stringBuilder.append(" ");
            stringBuilder.append(languages[i].getDisplayName());

          }
          languagesTextView.setText(stringBuilder.toString());
          hasNoDetailInfo = false;
        } else {
          languagesTextView.setVisibility(View.GONE);
          View languagesLabelView = providerDetailsView.findViewById(R.id.provider_details_languages_label);
          languagesLabelView.setVisibility(View.GONE);
          View languagesDividerView = providerDetailsView.findViewById(R.id.provider_details_languages_divider);
          languagesDividerView.setVisibility(View.GONE);
        }

        if ((providerInfo.getTextGreeting() != null) && (providerInfo.getTextGreeting().length() > 0)) {
          textGreetingView.setText(providerInfo.getTextGreeting());
          hasNoDetailInfo = false;
        } else {
          textGreetingView.setVisibility(View.GONE);
          View textGreetingDividerView = providerDetailsView.findViewById(R.id.provider_details_text_greeting_divider);
          textGreetingDividerView.setVisibility(View.GONE);
        }
        // gradYear is taken as epoch milliseconds for a Date. Years of experience is the current
        // calendar year minus the graduation year, both in the default time zone; month and day
        // are ignored, so graduating ten calendar years ago gives 10. A blank school name hides
        // the education row but still shows the years.
        if (providerInfo.getEducation() != null) {
          if (providerInfo.getEducation().getGradYear() != null) {
            Date graduationDate = new Date(providerInfo.getEducation().getGradYear());
            if ((providerInfo.getEducation().getSchoolName() != null) && (providerInfo.getEducation().getSchoolName().length() > 0)) {
              String educationFormat = getString(R.string.providerDetails_details_value_education);
              educationTextView.setText(Utils.formatMessage(getContext(), educationFormat, providerInfo.getEducation().getSchoolName(),
                  graduationDate));

            } else {
              educationTextView.setVisibility(View.GONE);
              View educationLabelView = providerDetailsView.findViewById(R.id.provider_details_education_label);
              educationLabelView.setVisibility(View.GONE);
              View educationDividerView = providerDetailsView.findViewById(R.id.provider_details_education_divider);
              educationDividerView.setVisibility(View.GONE);
            }

            String yearsExperienceFormat = getString(R.string.providerDetails_details_value_yearsExperience);
            Calendar graduationCal = Calendar.getInstance();
            graduationCal.setTime(graduationDate);
            int graduationYear = graduationCal.get(Calendar.YEAR);
            int yearsExperience = Calendar.getInstance().get(Calendar.YEAR) - graduationYear;
            yearsExperienceTextView.setText(Utils.formatMessage(getContext(), yearsExperienceFormat, yearsExperience));
            hasNoDetailInfo = false;
          } else {
            if ((providerInfo.getEducation().getSchoolName() != null) && (providerInfo.getEducation().getSchoolName().length() > 0)) {
              educationTextView.setText(providerInfo.getEducation().getSchoolName());
              hasNoDetailInfo = false;
            } else {
              educationTextView.setVisibility(View.GONE);
              View educationLabelView = providerDetailsView.findViewById(R.id.provider_details_education_label);
              educationLabelView.setVisibility(View.GONE);
              View educationDividerView = providerDetailsView.findViewById(R.id.provider_details_education_divider);
              educationDividerView.setVisibility(View.GONE);
            }
            yearsExperienceTextView.setVisibility(View.GONE);
            View yearsExperienceLabelView = providerDetailsView.findViewById(R.id.provider_details_yearsExperience_label);
            yearsExperienceLabelView.setVisibility(View.GONE);
          }
        } else {
          educationTextView.setVisibility(View.GONE);
          View educationLabelView = providerDetailsView.findViewById(R.id.provider_details_education_label);
          educationLabelView.setVisibility(View.GONE);
          View educationDividerView = providerDetailsView.findViewById(R.id.provider_details_education_divider);
          educationDividerView.setVisibility(View.GONE);
          yearsExperienceTextView.setVisibility(View.GONE);
          View yearsExperienceLabelView = providerDetailsView.findViewById(R.id.provider_details_yearsExperience_label);
          yearsExperienceLabelView.setVisibility(View.GONE);
        }


        // The certificates are joined with ", ". This section does not affect hasNoDetailInfo.
        if ((providerInfo.getBoardCertificates() != null) && (providerInfo.getBoardCertificates().length > 0)) {
          certificationsSection.setVisibility(View.VISIBLE);
          certificationsTextView.setText(TextUtils.join(", ", providerInfo.getBoardCertificates()));
        } else {
          certificationsSection.setVisibility(View.GONE);
        }

        if (hasNoDetailInfo) {
          View infoSectionView = providerDetailsView.findViewById(R.id.provider_details_info_section);
          infoSectionView.setVisibility(View.GONE);
        }
      } else {
        providerDetailsView = null;
      }
      return providerDetailsView;
    }

    /**
     * Replaces the provider info. appointmentDate becomes the first available slot, or else the
     * requested date, and keeps its old value when there is neither. It then refreshes the
     * no-availability text, the selector and the adapter, all of which come from the schedule-mode
     * view built in onCreateView.
     */
    @Override
    public void onProviderInfoUpdated(ProviderInfo providerInfo) {
      LogUtil.d(LOG_TAG, "provider info updated");
      this.providerInfo = providerInfo;

      String[] appointmentTimeSlots = providerInfo.getAvailableAppointmentTimeSlots();
      if ((appointmentTimeSlots != null) && (appointmentTimeSlots.length > 0)) {
        appointmentDate = Calendar.getInstance();
        appointmentDate.setTime(Utils.parseISODateTime(appointmentTimeSlots[0]));
        appointmentDate.setTimeZone(Utils.getMemberTimeZone(getContext()));
      } else if (providerInfo.getRequestedAppointmentDate() != null) {
        appointmentDate = Calendar.getInstance();
        appointmentDate.setTime(Utils.parseISODateTime(providerInfo.getRequestedAppointmentDate()));
        appointmentDate.setTimeZone(Utils.getMemberTimeZone(getContext()));
      }


      String[] availableAppointmentTimeSlots = providerInfo.getAvailableAppointmentTimeSlots();
      if ((availableAppointmentTimeSlots == null) || (availableAppointmentTimeSlots.length == 0)) {
        noAvailabilityText.setVisibility(View.VISIBLE);
      } else {
        noAvailabilityText.setVisibility(View.GONE);
      }

      String dateText = Utils.formatAppointmentDate(getContext(), appointmentDate.getTime());
      appointmentTimeSelector.setText(dateText);

      appointmentTimeAdapter.updateAppointmentData(availableAppointmentTimeSlots,
          providerInfo.getFormattedAvailableAppointmentTimeSlots(getContext()));
      appointmentTimeAdapter.notifyDataSetChanged();
    }

    /**
     * Only request code 1 with result code 2 from SpeedPassActivity continues, and it marks the
     * speed pass as offered for StartVisitActivity. Every other result stops the flow here.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {

        if ((requestCode == 1) && (resultCode == 2)) {
          speedPassOffered = true;
          startWithGetStartedFlow();

        }
    }

    /**
     * An eligible answer opens SpeedPassActivity with request code 1, whose result comes back
     * through onActivityResult. An ineligible answer goes straight on to the get-started flow.
     */
    @Override
    public void onSpeedPassEligibilityResponse(SpeedPass speedPass) {
      LogUtil.d(LOG_TAG, "This engagement is speed pass eligible");
      if (speedPass.getSpeedPassEligible()) {
        Intent intent = SpeedPassActivity.makeIntent(this.getContext(), false, speedPass, true, provider, null, null);
        startActivityForResult(intent, 1);
      } else {
        startWithGetStartedFlow();
      }

    }

    /**
     * Returns true only when the installation enables speed pass. In that case a check responder
     * has been added, replacing any earlier one, and the flow continues in
     * onSpeedPassEligibilityResponse. False tells the caller to continue the flow itself. The
     * provider is identified by its encrypted id, and selectProvider is always true.
     */
    private boolean isSpeedPassVisit() {
      boolean isSpeedPass = false;
      boolean selectProvider = true;
      InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
      if (installationConfiguration.isEnableSpeedPass()) {
        isSpeedPass = true;

        LogUtil.d(LOG_TAG, "Check if this is engagement is eligible for speedpass");

        // see if this is speed pass eligible

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment responderFragment = fm.findFragmentByTag(CHECK_SPEED_PASS_RESPONDER_TAG);

        if (responderFragment != null) {
          ft.remove(responderFragment);
        }

        responderFragment = CheckSpeedPassResponderFragment.newInstance(selectProvider, provider.getId().getEncryptedId());

        ft.add(responderFragment, CHECK_SPEED_PASS_RESPONDER_TAG);
        ft.commit();
      }

      return isSpeedPass;

    }

    /**
     * When the member has a dependents section, a responder looks up dependents, and its answer
     * reaches the activity's onExistingDependentsRetrieved, which starts the visit and finishes.
     * Otherwise StartVisitActivity starts here, and onTalkNowClicked finishes the host.
     */
    public void startWithGetStartedFlow() {
      MemberAppData memAppData = MemberAppData.getInstance();
      Member memInfo = memAppData.getMemberInfo();
      if (memInfo.isShowDependentsSection()) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        MemberDependentResponderFragment responder = MemberDependentResponderFragment.newInstance();
        ft.add(responder, "ExistingDependentResponderFragment");
        ft.commit();
      } else {
        Intent intent = StartVisitActivity.makeIntent(getActivity(), provider, otherProvidersAvailable, speedPassOffered);
        startActivity(intent);
        listener.onTalkNowClicked();
      }
    }

    /**
     * Resets the shared speed-pass flag at the start of each visit attempt, then either waits for
     * the async speed-pass check or continues directly.
     */
    private void startVidyoActivity() {

      speedPassOffered = false;
      if (!isSpeedPassVisit()) {
        startWithGetStartedFlow();
      }
    }
  }

  /**
   * Opens the new-message screen with the same provider keys and dualPane set to false.
   */
  @Override
  public void onMessageClicked(Provider provider, ProviderInfo providerInfo) {
    LogUtil.d(LOG_TAG, "onMessageClicked called");
    Intent intent = new Intent(this, NewMessageActivity.class);
    intent.putExtra(PROVIDER, provider);
    intent.putExtra(PROVIDER_INFO, providerInfo);
    intent.putExtra("dualPane", false);
    startActivity(intent);
  }

  /**
   * Uses the activity's own provider and otherProvidersAvailable from its intent, together with
   * the shared speed-pass flag, and then finishes through onTalkNowClicked.
   */
  @Override
  public void onExistingDependentsRetrieved(Dependents dependents) {

    LogUtil.d(LOG_TAG, "onExistingDependentsRetrieved called");

    Intent intent = StartVisitActivity.makeIntent(this, provider, dependents, otherProvidersAvailable, speedPassOffered);

    startActivity(intent);
    onTalkNowClicked();
  }

  /**
   * Closes this screen once a visit has been handed to StartVisitActivity.
   */
  @Override
  public void onTalkNowClicked() {

    finish();
  }

  /**
   * Forwards a responder's update to the fragment; the update is dropped when no fragment
   * reference is held.
   */
  @Override
  public void onProviderInfoUpdated(ProviderInfo providerInfo) {
    LogUtil.d(LOG_TAG, "provider info updated");
    if (providerInfoFragment != null) {
      providerInfoFragment.onProviderInfoUpdated(providerInfo);
    }
  }

  /**
   * Forwards the eligibility answer to the fragment, which decides between SpeedPassActivity and
   * the get-started flow. The answer is dropped when no fragment reference is held.
   */
  @Override
  public void onSpeedPassEligibilityResponse(SpeedPass speedPass) {
    LogUtil.d(LOG_TAG, "On Speed Pass Check response received");
    if (providerInfoFragment != null) {
      providerInfoFragment.onSpeedPassEligibilityResponse(speedPass);
    }
  }

}
