/*
 * Collects who a visit is for (the member or one of their dependents), a callback phone number
 * and, when the installation allows, guest email addresses, then hands them to the host activity
 * through GetStartedListener. newInstance packs dependents and derived flow flags into arguments;
 * onCreate builds the row list with the self row first and an optional add row last; onCreateView
 * restores the checked row and wires the list, phone field and guest invite fields. The fields
 * dependent, dependentCheckedPosition, recentlyAddedDependents and invitesLeft are shared by the
 * list click handler, onActivityResult, addDependent, resetSelectedPos and the guest field code,
 * and are kept in step by them. Continue runs validate, which stores the normalized phone number,
 * before doContinue reports.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.dependent.AddDependentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.providers.MobileAvailability;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.Constants;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.PhoneNumberFormatter;
import com.taldavo.android.member.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This fragment displays a set of patient/dependent choices and a phone number entry field.
 * Depending on the installation configuration values, may also display guest email invitation
 * fields.  Passes the collected data to the listener's call back method.
 */
public class GetStartedFragment extends TrackingFragment {
    protected static final String LOG_TAG = GetStartedFragment.class.getName();
    protected static final String DEPENDENT = "dependent";

    protected static final String DEPENDENTS = "dependents";
    private static final String MATCH_MAKER_FLOW = "matchMakerFlow";
    private static final String IVR_FLOW = "ivrFlow";

    /**
     * Set from the host activity in onAttach and left null when the host does not implement
     * GetStartedListener; doContinue hands the collected values to it.
     */
    GetStartedListener getStartedListener;
    private static final String KEY_CHECKED_DEPENDENT = "checkedDependent";
    private static final String KEY_RECENTLY_ADDED_DEPENDENTS = "recentlyAddedDependents";

    private PhoneNumberFormatter phoneFormatter;
    private TextView firstAvailableDesc;
    private boolean showFirstAvailable;
    /**
     * Written by validate only once the phone text passes the formatter check, then read by
     * doContinue in the same click, so the listener gets the number that was just validated.
     */
    String normalizedPhoneNumber;
    private EditText phoneNumberEditText;
    private TextView phoneNumberLabel;
    /**
     * Comes from the arguments and may be null, which the list-building and restore code check
     * before asking for the member or the existing dependents.
     */
    private Dependents dependents;
    private ListView listView;
    /**
     * Dependents added through AddDependentActivity while this fragment lives; saved with the
     * instance state so onCreate can put them back, since the arguments hold only the original
     * dependents.
     */
    private ArrayList<Dependent> recentlyAddedDependents;
    /**
     * The person passed to the listener; null stands for the member's own self row, and is also
     * the value while an add-dependent request is pending.
     */
    private Dependent dependent;
    private Button continueBtn;
    private DependentsAdapter dependentsAdapter;
    private boolean matchMakerFlow;
    private boolean ivrFlow;
    /**
     * Index of the checked list row, kept in step with dependent by the click handler,
     * addDependent and resetSelectedPos, and saved across recreation instead of the dependent
     * itself.
     */
    private int dependentCheckedPosition;
    private boolean bAllowGuestInvites;
    private TextView inviteGuestAction;
    private View inviteGuestInfo;
    private ViewGroup inviteGuestEmails;
    /**
     * Holds restored emails between saved state and onCreateView, and the last list sent by
     * doContinue; the live values are the EditText children of inviteGuestEmails.
     */
    private ArrayList<String> guestEmails;
    private static final String KEY_GUEST_EMAILS = "guestEmails";
    private static final String KEY_INVITES_LEFT = "invitesLeft";
    /**
     * Remaining guest fields the user may add: -1 until onCreateView loads the configured maximum,
     * then lowered for each field added and raised for each field removed.
     */
    private int invitesLeft = -1;

    /**
     * Stores only derived flags, not the provider or specialty: matchMakerFlow is true whenever a
     * specialty is given, and ivrFlow only when a provider is given whose mobile availability
     * equals PHONE_AVAILABLE.
     */
    public static GetStartedFragment newInstance(Provider provider, OnDemandSpecialty specialty,
                                                 Dependents dependents, boolean showFirstAvailable) {
        GetStartedFragment myFragment = new GetStartedFragment();
        Bundle args = new Bundle();
        args.putParcelable(DEPENDENTS, dependents);
        args.putBoolean(MATCH_MAKER_FLOW, specialty != null);
        args.putBoolean(IVR_FLOW, provider != null && MobileAvailability.PHONE_AVAILABLE.equals(provider.getMobileAvailability()));
        args.putBoolean("showFirstAvailable", showFirstAvailable);

        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d(LOG_TAG, "onCreate called");
        super.onCreate(savedInstanceState);
        // The locale-specific formatter is used for the prefilled display text, validation,
        // normalizing and the digit count in the phone error message.
        phoneFormatter = PhoneNumberFormatter.getInstanceForLocale(Utils.getSupportedLocale(getContext()));
        Bundle args = getArguments();
        dependents = args.getParcelable(DEPENDENTS);
        matchMakerFlow = args.getBoolean(MATCH_MAKER_FLOW);
        ivrFlow = args.getBoolean(IVR_FLOW);
        showFirstAvailable = args.getBoolean("showFirstAvailable");

        // Cleared first so a fresh start, with no saved state, has no recently added dependents.
        recentlyAddedDependents = null;
        if(savedInstanceState != null) {
            recentlyAddedDependents = savedInstanceState.getParcelableArrayList(KEY_RECENTLY_ADDED_DEPENDENTS);
        }
        // Rows end up in this order: self row (if there is a member), existing dependents,
        // recently added dependents, then the add row. Index tests elsewhere rely on self being
        // first and the add row last. Example: a member with dependents A and B, adding allowed,
        // gives self, A, B, add.
        List<Dependent> fullList = new ArrayList<Dependent>();
        if(dependents != null && dependents.getExisting() != null) {
            fullList.addAll(dependents.getExisting());
        }
        if(recentlyAddedDependents!=null) {
            fullList.addAll(recentlyAddedDependents);
        }

        if(dependents != null && dependents.getMember()!=null) {
            //create the default dependent based on self
            Dependent self = new Dependent(dependents.getMember());
            //Since, this is the MEMBER make sure the DOB is not set.
            self.setDob(null);
            // Inserted at index 0 after the others; with dob cleared, the adapter labels this row
            // as me instead of showing a birth date.
            fullList.add(0,self);
            // null selects the member, matching the self row that starts checked.
            dependent = null;

        } else {
            if(!fullList.isEmpty()) {
                // Without a member the first dependent is the default choice; if the list is still
                // empty here, dependent stays null.
                dependent = fullList.get(0);
            }
        }

        if(dependents != null && dependents.isCanAddDependents()) {
            // A blank Dependent with no id serves as the add row; the click handler, restore code
            // and adapter recognize it by its null id and its position.
            Dependent addDepentent = new Dependent();
            fullList.add(addDepentent);
        }

        dependentsAdapter = new DependentsAdapter(getActivity(), fullList);
        // Decides whether onCreateView wires the guest invite views or hides the whole section.
        bAllowGuestInvites = MemberAppData.getInstance().getInstallationConfiguration()
                .isEnableMultipleVideoParticipants();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogUtil.d(LOG_TAG, "onAttach called");
        try {
            // The cast fails when the host does not implement GetStartedListener; the exception is
            // swallowed and the listener stays null.
            getStartedListener = (GetStartedFragment.GetStartedListener) activity;
        } catch (ClassCastException e) {
            // fail silently, no listener set
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LogUtil.d(LOG_TAG, "onCreateView called");
        getActivity().setTitle(R.string.get_started_title);

        View getStartedView = inflater.inflate(R.layout.get_started_fragment, container, false);
        if (matchMakerFlow) {
            ImageView engagementTimeLineImage = (ImageView) getStartedView.findViewById(R.id.engagement_timeline_image);
            // The match-maker flow swaps in the on-call step-one timeline image.
            engagementTimeLineImage.setImageResource(R.drawable.img_intaketimeline_oncall_step1);
        }
        if (showFirstAvailable) {
            firstAvailableDesc = (TextView) getStartedView.findViewById(R.id.get_started_first_available_text);
            firstAvailableDesc.setVisibility(View.VISIBLE);
        }
        phoneNumberLabel = (TextView) getStartedView.findViewById(R.id.get_started_phone_number_label);
        phoneNumberEditText = (EditText) getStartedView.findViewById(R.id.get_started_phone_number_text);

        listView = (ListView) getStartedView.findViewById(R.id.get_started_list);
        continueBtn = (Button) getStartedView.findViewById(R.id.get_started_ContinueBtn);
        //default check position to 0
        dependentCheckedPosition = 0;
        // The dependent itself is not saved, so the restored index is mapped back with the same
        // rules the click handler uses. Example: rows self, A, B, add with saved position 2 give
        // B; position 0 with a member, or the last row with no id, give null.
        if(savedInstanceState != null) {
            dependentCheckedPosition = savedInstanceState.getInt(KEY_CHECKED_DEPENDENT, 0);
            // A saved index past the end of the rebuilt list is not mapped, so dependent keeps the
            // value set in onCreate while that index still goes to setupList.
            if (dependentCheckedPosition < dependentsAdapter.getCount()) {
                Dependent checked = dependentsAdapter.getItem(dependentCheckedPosition);
                boolean isMember = dependentCheckedPosition == 0 && dependents != null && dependents.getMember() != null;
                boolean isAddRow = dependentCheckedPosition != 0 && dependentCheckedPosition == dependentsAdapter.getCount() - 1 && checked.getId() == null;
                dependent = (isMember || isAddRow) ? null : checked;
            }
        }
        setupList(dependentCheckedPosition);
        setupView();
        continueBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Continue reports only when the phone number and any guest emails pass; validate
                // also stores normalizedPhoneNumber, which doContinue reads.
                if (validate()) {
                    doContinue();
                }
            }
        });

        if(bAllowGuestInvites) {
            // The counter restarts from the configured maximum whenever the view is created;
            // re-adding restored emails below lowers it again, so it matches the fields on screen.
            invitesLeft = MemberAppData.getInstance().getInstallationConfiguration().getMaxVideoInvites();
            inviteGuestAction = (TextView) getStartedView.findViewById(R.id.get_started_invite_guest_action);
            inviteGuestAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // At zero no field is added and a dialog naming the configured maximum is
                    // shown. Example: with a maximum of 2, after two fields invitesLeft is 0 and
                    // the next tap shows the dialog.
                    if (invitesLeft == 0) {
                        int max = MemberAppData.getInstance().getInstallationConfiguration().getMaxVideoInvites();
                        String maxInvitesReachedTitle = getString(R.string.get_started_invite_guest_limit_reached, max);
                        CustomAlertDialogFragment.showSimpleDialog(getActivity(), "maxInvitesReachedDialogTag", (CharSequence) maxInvitesReachedTitle);
                    } else {
                        GetStartedFragment.this.addGuestEmail(null);
                    }
                }
            });
            inviteGuestInfo = getStartedView.findViewById(R.id.get_started_invite_guest_image);
            inviteGuestInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GetStartedFragment.this.showInviteGuestInfo();
                }
            });
            inviteGuestEmails = (ViewGroup) getStartedView.findViewById(R.id.get_started_invite_guest_emails);
            if (savedInstanceState != null) {
                guestEmails = savedInstanceState.getStringArrayList(KEY_GUEST_EMAILS);
            }
            // Saved emails are re-created as fields in their saved order, and each counts against
            // invitesLeft.
            if (guestEmails != null) {
                LogUtil.d(LOG_TAG, "have guestEmails, size = " + guestEmails.size());
                for (String email : guestEmails) {
                    addGuestEmail(email);
                }
            }
        } else {
            // With guest invites off the section is hidden and inviteGuestEmails stays null, which
            // validateGuestEmails and getGuestEmails treat as having no guests.
            View layout = getStartedView.findViewById(R.id.get_started_invite_guest_layout);
            layout.setVisibility(View.GONE);
        }

        return getStartedView;
    }

    private void doContinue() {
        // Read from the fields at this moment: null when no guest field exists. A null dependent
        // tells the listener the member chose themself.
        guestEmails = getGuestEmails();
        getStartedListener.onGetStartedContinue(dependent, normalizedPhoneNumber, guestEmails);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The checked index is saved rather than the dependent; onCreateView maps it back once
        // onCreate has rebuilt the same row order from the arguments and these recently added
        // dependents.
        outState.putParcelableArrayList(KEY_RECENTLY_ADDED_DEPENDENTS, recentlyAddedDependents);
        outState.putInt(KEY_CHECKED_DEPENDENT, dependentCheckedPosition);
        // Read from the live fields; a null list is stored when no guest field exists.
        outState.putStringArrayList(KEY_GUEST_EMAILS, getGuestEmails());
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // A dependent returned by the add screen is inserted and checked; a successful result
        // without one moves the check back to the first row.
        if (requestCode == Constants.CHOOSE_WHO_REQUEST && resultCode == Activity.RESULT_OK) {
            Dependent dependent = (Dependent) data.getParcelableExtra(DEPENDENT);
            if (dependent != null) {
                addDependent(dependent);
            } else {
                resetSelectedPos();
            }
        }

        //unset the checked position if the user pressed BACK
        if (requestCode == Constants.CHOOSE_WHO_REQUEST && resultCode == Activity.RESULT_CANCELED) {
            // Otherwise the add row would stay checked while dependent is null.
            resetSelectedPos();
        }

        // result code 1: close the hosting activity
        if (requestCode == Constants.CHOOSE_WHO_REQUEST && resultCode == 1) {
            // 1 equals Activity.RESULT_FIRST_USER and differs from RESULT_OK and RESULT_CANCELED,
            // so it never overlaps the branches above.
            getActivity().finish();
        }
    }

    /**
     * Checks the phone first and, when that fails, returns false with the field error shown; only
     * a valid phone stores normalizedPhoneNumber and lets the guest email check decide the result.
     */
    private boolean validate() {
        boolean result = false;
        String phoneNumber = phoneNumberEditText.getText().toString();

        boolean phoneValid = phoneFormatter.isValidPhoneNumber(phoneNumber, false);
        if (!phoneValid) {
            setPhoneError();
        } else {
            normalizedPhoneNumber = phoneFormatter.normalizedRawPhoneNumberForDigits(phoneNumber);
            // Only check guest emails if we got that far
            result = validateGuestEmails();
        }

        return result;
    }

    /*
     * Set up the phone number label, field contents and validation
     */
    private void setupView() {
        LogUtil.d(LOG_TAG, "setupView called");

        MemberAppData memAppData = MemberAppData.getInstance();
        Member member = memAppData.getMemberInfo();

        // Whether the member's phone number is pre-filled as the callback number
        boolean fillCallbackNumber = getResources().getBoolean(R.bool.fill_callback_number);

        // For phone calls the label names the app that will call, and the member's
        // phone number is always filled in.
        if (ivrFlow) {
            String displayText = getString(R.string.get_started_phoneNumber_appWillCall, getString(R.string.app_name));
            phoneNumberLabel.setText(displayText);
            // Always make this true, it's the only choice
            fillCallbackNumber = true;
        }

        // Prefill needs a member, a stored phone number and fillCallbackNumber; otherwise the
        // field keeps whatever the layout gives it.
        String phoneNumber = null;
        if (null != member) {
            if (null != member.getPhoneNumber() && fillCallbackNumber) {
                phoneNumber = member.getPhoneNumber();
            }

        }

        if (null != phoneNumber) {
            // The stored digits are shown in display format; the formatting watcher added next
            // keeps typed text formatted, and validate turns it back into raw digits with
            // normalizedRawPhoneNumberForDigits.
            phoneNumberEditText.setText(phoneFormatter.displayStringForDigits(phoneNumber));
        }

        phoneNumberEditText.addTextChangedListener(new android.telephony.PhoneNumberFormattingTextWatcher());
        phoneNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Utils.validateHasText(getActivity(), (EditText) v, R.string.get_started_phoneNumber_text, 1);
                    // Validate phone number on focus change using phoneFormatter
                    String phoneNumber = phoneNumberEditText.getText().toString();
                    boolean phoneValid = phoneFormatter.isValidPhoneNumber(phoneNumber, false);
                    if (!phoneValid) {
                        // setPhoneError requests focus, so leaving the field with an invalid
                        // number pulls focus back to it.
                        setPhoneError();
                    }
                }
            }
        });
    }

    /*
     * Display the error for phone field, always.  Used for field and focus change validation
     */
    private void setPhoneError() {
        String phoneNumInvalidTitle = getString(R.string.get_started_phoneNumber_text);

        // The message resource is filled in with the digit count of the locale's phone format.
        phoneNumInvalidTitle = Utils.formatMessage(getContext(), phoneNumInvalidTitle, phoneFormatter.countDigitsInFormat());
        phoneNumberEditText.setError(phoneNumInvalidTitle);
        // Focus moves to the field so its error is shown where the user must correct it.
        phoneNumberEditText.requestFocus();
    }

    /*
     * Setup the adapter, include the tasks to link adapter to the view
     */
    private void setupList(int dependentCheckedPosition) {
        LogUtil.d(LOG_TAG, "setupList called");

        listView.setAdapter(dependentsAdapter);
        // The default or restored check is applied right after the adapter is set.
        listView.setItemChecked(dependentCheckedPosition, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.d(LOG_TAG, "lisView onItemClick called");
                // Rows are redrawn on each click so the check marks follow the new choice.
                dependentsAdapter.notifyDataSetChanged();
                dependent = dependentsAdapter.getItem(position);
                GetStartedFragment.this.dependentCheckedPosition = position;

                //See if the added add dependent is selected
                if (position != 0 && position == dependentsAdapter.getCount() - 1 && dependent.getId() == null) {
                    Intent i = AddDependentActivity.makeIntent(GetStartedFragment.this.getActivity(), true);
                    startActivityForResult(i, Constants.CHOOSE_WHO_REQUEST);
                    dependent = null;
                } else if ((position == 0 && dependents.getMember() != null)) {
                    dependent = null;
                }
            }

        });
    }

    /*
     * Insert a newly added dependent before the "add" entry and select it
     *
     * @param newDependent
     */
    public void addDependent(final Dependent newDependent) {
        DependentsAdapter adapter = (DependentsAdapter) listView.getAdapter();
        // The insert index is the current last row, so the new dependent goes just before the add
        // row the add screen was opened from. Example: self, A, add has count 3; inserting at 2
        // gives self, A, New, add with New checked.
        int pos = adapter.getCount() - 1;
        adapter.insert(newDependent, pos);
        dependent = newDependent;
        listView.setItemChecked(pos, true);
        dependentCheckedPosition = pos;
        adapter.notifyDataSetChanged();
        //Now add the dependent to the list
        if (recentlyAddedDependents == null) {
            recentlyAddedDependents = new ArrayList<Dependent>();
        }
        recentlyAddedDependents.add(newDependent);
    }

    /*
     * Check the first entry in the list again
     */
    public void resetSelectedPos() {
        DependentsAdapter adapter = (DependentsAdapter) listView.getAdapter();
        // The checked row and the selected dependent are both reset to the first entry.
        dependent = (dependents != null && dependents.getMember() != null) ? null : adapter.getItem(0);
        // Used after a cancelled add or a successful result with no dependent, so the add row
        // never stays checked.
        listView.setItemChecked(0, true);
        dependentCheckedPosition = 0;
        adapter.notifyDataSetChanged();
    }

    /*
    * display the dialog with info about inviting guests
    */
    private void showInviteGuestInfo() {
        // Shows the guest invite explanation in a dialog with one OK button, under the tag
        // invite_guest_info.
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildOneButtonDialog(R.string.get_started_invite_guest_info, R.string.misc_ok, true);
        CustomAlertDialogFragment.showDialog(getActivity(), "invite_guest_info", params, null);
    }

    /*
    * dynamically create and add a view for adding guest email affordance.
    * setup a touch listener for removal
    */
    private void addGuestEmail(String email) {
        LogUtil.d(LOG_TAG, "adding guest email field");
        // Each guest gets its own single-line email field with an id from Utils.setDynamicViewId;
        // getGuestEmails and validateGuestEmails later read the fields' text.
        final EditText et = new EditText(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = getResources().getDimensionPixelSize(R.dimen.interline_margin_form);
        Utils.setDynamicViewId(et);
        et.setLayoutParams(lp);
        et.setMaxLines(1);
        et.setSingleLine();
        et.setTextAppearance(getActivity(), R.style.TextAppearance_TaldaVo_Medium);
        et.setHint(R.string.get_started_invite_guest_email_hint);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // add the right drawable
        final Drawable x = getResources().getDrawable(android.R.drawable.presence_offline);
        // Bounds must be set here because setCompoundDrawables, unlike the intrinsic-bounds
        // variant, draws the drawable with the bounds it already has.
        x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
        et.setCompoundDrawables(null, null, x, null);

        // setup the touch listener to handle the "Remove guest" drawable click
        et.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(android.view.View view, android.view.MotionEvent event) {
                // Index 2 is the right compound drawable; without one the touch is left to the
                // field.
                if (et.getCompoundDrawables()[2] == null) {
                    return false;
                }
                // Only the finger lift counts, so one tap removes the field at most once.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // The tap counts as hitting the remove icon when it lands right of the icon's left
                // edge. Example: width 600, right padding 16 and icon width 48 give a threshold of
                // 536.
                if (event.getX() > et.getWidth() - et.getPaddingRight() - x.getIntrinsicWidth()) {
                    // only remove the view when it shows no error
                    if (et.getError() == null) {
                        // remove the view
                        inviteGuestEmails.removeView(et);
                        // increment invite counter
                        invitesLeft++;
                        inviteGuestAction.setVisibility(View.VISIBLE);
                        // check how many are left, and update the label
                        if (inviteGuestEmails.getChildCount() == 0) {
                            // Once the last field is gone, the action text goes back to the
                            // wording for a first invite.
                            inviteGuestAction.setText(R.string.get_started_invite_guest_action);
                        }
                    }
                }
                // Returning false lets the EditText handle the touch itself, such as focus and
                // cursor placement.
                return false;
            }
        });

        // Restored emails are filled in; a null or empty email gives a blank field for a new
        // invite.
        if (!TextUtils.isEmpty(email)) {
            et.setText(email);
        }
        et.requestFocus();
        Utils.showKeyboard(getActivity());
        inviteGuestEmails.addView(et);
        // Counted for both new and restored fields. Example: a maximum of 3 and two restored
        // emails leave invitesLeft at 1.
        invitesLeft--;
        LogUtil.d(LOG_TAG, "Decremented invitesLeft = " + invitesLeft);
        inviteGuestAction.setVisibility(View.VISIBLE);
        inviteGuestAction.setText(R.string.get_started_invite_guest_action_another);
    }

    /*
    * validate guest emails if we have them.  Show the error appropriately if needed.  Do dupe
    * check and error messaging.
    */
    private boolean validateGuestEmails() {
        // Returns true when guest invites are off or no field exists, and skips blank fields.
        // Otherwise it checks fields in order, stops at the first invalid address, and then
        // rejects duplicates.
        boolean isValid = true;

        if (null != inviteGuestEmails) {
            int emailsSize = inviteGuestEmails.getChildCount();
            // no guests to validate or add
            if (emailsSize == 0) {
                return isValid;
            }

            // loop over the view, doing the check and setting the Error message as we go
            for (int i = 0; i < emailsSize; i++) {
                EditText guestEmailField = (EditText) inviteGuestEmails.getChildAt(i);
                if (guestEmailField == null || guestEmailField.getText().length() <= 0) {
                    // do nothing
                } else {
                    // The field itself and an error message resource go to Utils.validateEmail;
                    // its boolean decides whether checking goes on.
                    boolean valid = Utils.validateEmail(getActivity(), guestEmailField, R.string.enrollment_validation_email);
                    // if any fail, short circuit out and return whatever is currently set as an error
                    if (!valid) {
                        return false;
                    }
                }
            }

            // check for dupes
            List<String> emailList = getGuestEmails();
            // getGuestEmails lowercases and trims, so two entries differing only in letter case or
            // surrounding spaces count as the same address. A set smaller than the list means at
            // least one repeat.
            Set<String> emailSet = new HashSet<String>(emailList);
            if (emailSet.size() < emailList.size()) {
                CustomAlertDialogFragment.showSimpleDialog(getActivity(), "duplicateEmailsTag", R.string.guest_emails_found_dupes);
                return false;
            }
        }

        return isValid;
    }

    /*
    * return an arraylist of guest emails.  If we've made it this far we know the views are clean,
    * no errors. non-empty view children have valid email addresses.
    */
    private ArrayList<String> getGuestEmails() {
        // Returns null when guest invites are off or no field exists, but an empty list when
        // fields exist and all are blank; callers pass either on unchanged.
        ArrayList<String> guestEmailList = null;

        if (null != inviteGuestEmails && inviteGuestEmails.getChildCount() > 0) {
            guestEmailList = new ArrayList<String>();
            for (int index = 0; index < inviteGuestEmails.getChildCount(); index++) {
                EditText guestEmailField = (EditText) inviteGuestEmails.getChildAt(index);
                if (guestEmailField != null && guestEmailField.getText().length() > 0) {
                    // The duplicate check in validateGuestEmails relies on this lowercasing and
                    // trimming.
                    guestEmailList.add(guestEmailField.getText().toString().toLowerCase().trim());
                }
            }
        }

        return guestEmailList;
    }

    /*
     * Shows the dependent the user is picking from
     */
    public class DependentsAdapter extends ArrayAdapter<Dependent> {

        /**
         * ArrayAdapter works on the list passed in, so insert in addDependent changes the row list
         * that every position check refers to.
         */
        public DependentsAdapter(final Context context, final List<Dependent> objects) {
            super(context, R.layout.dependents_menu_item, objects);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;

            View view = convertView;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.choose_who_menu_item, parent, false);
                holder = new ViewHolder();
                holder.check = view.findViewById(R.id.choose_who_name_check);
                holder.name = (TextView) view.findViewById(R.id.choose_who_name_text);
                holder.dateOfBirth = (TextView) view.findViewById(R.id.choose_who_dob_text);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Dependent d = getItem(position);

            //See if we are overriding this for "add dependent"
            if (position == 1 && d.getId() == null) {
                holder.check.setVisibility(View.GONE);
                holder.name.setText(R.string.choose_who_add_dependent);
                holder.dateOfBirth.setText("");
            } else if (position > 1 && d.getId() == null) {
                holder.check.setVisibility(View.GONE);
                holder.name.setText(R.string.choose_who_add_another);
                holder.dateOfBirth.setText("");
            } else {
                holder.check.setVisibility(View.VISIBLE);
                holder.name.setText(d.getFullName(MemberAppData.getInstance().getInstallationConfiguration().isShowMiddleInitialOnEnrollment()));
                RelativeLayout.LayoutParams namelp = (RelativeLayout.LayoutParams) holder.name.getLayoutParams();
                // Rows with a birth date show it on a second line and drop vertical centering; a
                // rule subject of 0 clears CENTER_VERTICAL.
                if (d.getDob() != null) {
                    // The stored dob string is parsed to a Date and reformatted with the locale's
                    // date format.
                    Date formattedDate = Utils.convertDateString(getContext(), d.getDob());
                    String formattedText = Utils.getDateFormat(holder.check.getContext()).format(formattedDate);
                    String dobText = holder.check.getContext().getString(R.string.choose_who_dob, formattedText);
                    holder.dateOfBirth.setText(dobText);
                    holder.dateOfBirth.setVisibility(View.VISIBLE);
                    namelp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                } else {
                    // A row without a dob, such as the self row whose dob was cleared in onCreate,
                    // replaces the full name just set with the me label and is centered
                    // vertically.
                    holder.name.setText(R.string.choose_who_me);
                    holder.dateOfBirth.setVisibility(View.GONE);
                    namelp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                }
            }

            return view;
        }

        private class ViewHolder {
            View check;
            TextView name;
            TextView dateOfBirth;
        }
    }

    /**
     * Implemented by the host activity: dependent is null when the self row is chosen, phoneNumber
     * is the normalized number, and guestEmails may be null.
     */
    public interface GetStartedListener {
        void onGetStartedContinue(Dependent dependent, String phoneNumber, ArrayList<String> guestEmails);
    }
}
