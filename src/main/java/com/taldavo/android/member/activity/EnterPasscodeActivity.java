/*
 * Runs sign-in by passcode. The activity hosts a nested fragment that shows up to six typed
 * characters in six on-screen boxes, and once the text reaches six characters the fragment shows a
 * progress indicator and adds a PairAccountsResponderFragment carrying the passcode. The outcome
 * comes back through the listener methods this activity implements, and each of them first
 * destroys that indicator. A failure shows a one-button dialog whose OK usually swaps in a fresh
 * passcode fragment. Success adds a GetAccountInfoResponderFragment for the stored account key,
 * and its result picks the next activity.
 */
package com.taldavo.android.member.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.setup.ExperienceImprovedMobileEnrolledActivity;
import com.taldavo.android.member.activity.setup.ExperienceImprovedWebEnrolledActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.pairedAccounts.PairedAccounts;
import com.taldavo.android.member.fragment.GetAccountInfoResponderFragment;
import com.taldavo.android.member.fragment.PairAccountsResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.CustomAlertDialogFragment.CustomAlertDialogListener;
import com.taldavo.android.member.util.CustomIndeterminate;
import com.taldavo.android.member.util.Utils;

/**
 * <p> Activity where the member enters the passcode to sign in.
 * </p>
 */
public class EnterPasscodeActivity extends BaseApplicationFragmentActivity implements PairAccountsResponderFragment.OnPairedAccountsUpdatedListener, GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener {

    /**
     * tag used for Account info responder fragment
     */
    private static final String ACCOUNT_INFO_RESPONDER_TAG = "AccountInfoResponder";
    /**
     * Tag for logger
     */
    private static final String LOG_TAG = EnterPasscodeActivity.class.getName();

    /**
     * Action string of the broadcast sent from onBackPressed; it is protected so code in this
     * package and subclasses can match the same action.
     */
    protected static final String KILL_APP = "kill";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate returned");
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        // Runs only on a first launch; after recreation the fragment manager restores the existing
        // fragment, and onResumeFragments replaces it anyway.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = EnterPasscodeActivityFragment.newInstance();
            // Added to android.R.id.content so the fragment fills the window with no activity
            // layout of its own; reenterPasscode replaces into the same container.
            ft.add(android.R.id.content, fragment);
            ft.commit();
        }

    }

    @Override
    protected void onResumeFragments() {

        super.onResumeFragments();
        Log.d(LOG_TAG, "onResumeFragments called");
        // Runs on every resume, so returning to this screen always shows a new fragment with an
        // empty passcode and toggles the keyboard, dropping any partly typed digits.
        reenterPasscode();
    }

    /**
     * Skips super.onBackPressed, so back does not finish this activity by itself; it only sends
     * the KILL_APP broadcast and leaves the reaction to its receivers.
     */
    @Override
    public void onBackPressed() {

        Log.d(LOG_TAG, "onBackPressed Called");
        //broadcasts the kill intent
        Intent intent = new Intent(KILL_APP);
        sendBroadcast(intent);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.d(LOG_TAG, "activityResult returned");
        // Only a cancelled result resets the entry; other result codes leave the current fragment
        // as it is.
        if (resultCode == RESULT_CANCELED) {
            reenterPasscode();
        }
    }

    /**
     * re-instate the fragment in order to re-enter the passcode
     */
    private void reenterPasscode() {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = EnterPasscodeActivityFragment.newInstance();
        // Uses replace rather than add, so the old fragment and its typed text are discarded; the
        // new instance starts with oldPasscodeLength at 0 and all boxes empty.
        ft.replace(android.R.id.content, fragment);
        // Allows the commit after the activity state has been saved, since this runs from
        // onResumeFragments, onActivityResult and dialog callbacks, where a plain commit can throw
        // IllegalStateException.
        ft.commitAllowingStateLoss();
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state, hiding it if shown and showing it if hidden,
        // rather than forcing it open.
        imm.toggleSoftInput(0,0);
    }

    /**
     * Receives the pairing result. The incompatible-account dialog does not return early, so the
     * account key check below runs in both cases.
     */
    @Override
    public void onPairedAccountsUpdated(PairedAccounts pairedAccounts) {

        Log.d(LOG_TAG, "onPairedAccountsUpdated Called");
        MemberAppData memAppData = MemberAppData.getInstance();
        if (pairedAccounts.isHasIncompatibleAccount()) {
            CustomIndeterminate.destroyInstance("login - paired account - incompatible");
            CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            params.buildOneButtonDialog(R.string.pinAuth_incompatibleAccounts_text, R.string.misc_ok, false);
            CustomAlertDialogFragment.showDialog(this, "error_incompatible", params, null);
        }
        // Clears the inherited isReauthenticationRequired flag once a pairing result has arrived,
        // before either branch runs.
        isReauthenticationRequired = false;
        // A null key in the MemberAppData singleton is handled as having no accounts, so no
        // account info request is made.
        if (memAppData.getAccountKey() == null) {
            CustomIndeterminate.destroyInstance("login - paired account - no accounts");
            //Clears the device pairing and returns to login
            MyApplication app = (MyApplication) getApplication();
            app.removeDeviceId();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            String accountKey = memAppData.getAccountKey();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment responder = fm.findFragmentByTag(ACCOUNT_INFO_RESPONDER_TAG);
            // This activity implements OnAccountInfoRetrievedListener, and its
            // onAccountInfoRetrieved ends the progress indicator that validatePasscode started.
            responder = GetAccountInfoResponderFragment.newInstance(accountKey);
            ft.add(responder, ACCOUNT_INFO_RESPONDER_TAG);
            ft.commit();
        }
    }

    /**
     * Handles a wrong passcode. The OK button rebuilds the passcode fragment through
     * reenterPasscode, which empties the boxes and toggles the keyboard.
     */
    @Override
    public void onInvalidPin() {

        Log.d(LOG_TAG, "onInvalidPin Called");
        CustomIndeterminate.destroyInstance("login - invalid pin");
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildOneButtonDialog(R.string.pinInvalid_code, R.string.misc_ok, false);
        CustomAlertDialogListener listener = new CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int id) {

                reenterPasscode();
            }

            @Override
            public void onNegativeClick(int id) {
            }

        };
        CustomAlertDialogFragment.showDialog(this, "error_invalid_pin", params, listener);
    }

    @Override
    public void onInvalidDevice() {

        Log.d(LOG_TAG, "onInvalidDevice Called");
        CustomIndeterminate.destroyInstance("login - invalid device");
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();

        params.buildOneButtonDialog(R.string.error_auth_unpaired, R.string.misc_ok, false);
        CustomAlertDialogListener listener = new CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int id) {

                // OK restarts from SplashActivity and finishes this activity, so it is no longer
                // on the back stack.
                Intent nextIntent = SplashActivity.makeIntent(EnterPasscodeActivity.this, false);
                startActivity(nextIntent);
                finish();
            }

            @Override
            public void onNegativeClick(int id) {
                //Nothing to be done;
            }

        };
        CustomAlertDialogFragment.showDialog(this, "error_invalid_device", params, listener);
    }

    @Override
    public void onServerError(int code) {

        Log.e(LOG_TAG, "Server error httpStatus=" + code);
        CustomIndeterminate.destroyInstance("login - server error");
        String messageText;
        // Picks the message from the status: 0 gives the network-failure text, 500 its own text,
        // and any other code, for example 404, the generic text formatted with the app name. OK
        // then resets the passcode entry.
        if (code == 0)
            messageText = getString(R.string.error_network_failure);
        else if (code == 500)
            messageText = getResources().getString(R.string.error_network_500);
        else
            messageText = Utils.formatMessage(this, getResources().getString(R.string.error_network_other), getResources().getString(R.string.app_name));
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildOneButtonDialog(messageText, R.string.misc_ok, false);
        CustomAlertDialogListener listener = new CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int id) {

                reenterPasscode();
            }

            @Override
            public void onNegativeClick(int id) {
            }

        };
        CustomAlertDialogFragment.showDialog(this, "error_network", params, listener);
    }

    /**
     * Reuses the incompatible-accounts message resource; OK resets the passcode entry like the
     * other failures.
     */
    @Override
    public void onVersionIncompatible() {

        CustomIndeterminate.destroyInstance("login - version incompat");
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildOneButtonDialog(R.string.pinAuth_incompatibleAccounts_text, R.string.misc_ok, false);
        CustomAlertDialogListener listener = new CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int id) {

                reenterPasscode();
            }

            @Override
            public void onNegativeClick(int id) {
            }

        };
        CustomAlertDialogFragment.showDialog(this, "error_version_incompatible", params, listener);
    }

    @Override
    public void onAccountInfoRetrieved(Member member) {

        Log.d(LOG_TAG, "onAccountInfoRetrieved Called");
        CustomIndeterminate.destroyInstance("login - account info");
        Intent intent;
        // Password-expired members go to ExperienceImprovedMobileEnrolledActivity and all others
        // to ExperienceImprovedWebEnrolledActivity; this activity finishes either way.
        if (member.isPasswordExpired())
            intent = new Intent(this, ExperienceImprovedMobileEnrolledActivity.class);
        else
            intent = new Intent(this, ExperienceImprovedWebEnrolledActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Static nested fragment holding the passcode UI. It is static so the framework can recreate
     * it without an outer instance, using the implicit empty constructor that newInstance also
     * calls.
     */
    public static class EnterPasscodeActivityFragment extends TrackingFragment {

        private static final String PAIR_ACCOUNTS_RESPONDER_FRAGMENT = "PairAccountsResponderFragment";
        /**
         * Text last seen in afterTextChanged; validatePasscode passes it to the responder, so it
         * holds six characters whenever validation runs.
         */
        private String passcode = "";
        private EditText passcodeView;
        /**
         * Length from the previous onTextChanged, compared with the new one to tell typing from
         * deletion; a new fragment starts at 0 to match the empty field.
         */
        private int oldPasscodeLength = 0;
        /**
         * Loaded in onCreateView; the watcher reuses the same two Animation objects for every box.
         */
        private Animation animationFadeIn = null;
        private Animation animationFadeOut = null;
        LinearLayout passcodeBoxes = null;
        //Visual representation of the passcode boxes
        TextView box1_empty = null;
        /**
         * Each box is a pair: the _empty view receives the typed character as text, and the
         * _filled view is made visible or gone as that position fills or empties.
         */
        TextView box1_filled = null;
        TextView box2_empty = null;
        TextView box2_filled = null;
        TextView box3_empty = null;
        TextView box3_filled = null;
        TextView box4_empty = null;
        TextView box4_filled = null;
        TextView box5_empty = null;
        TextView box5_filled = null;
        TextView box6_empty = null;
        TextView box6_filled = null;
        /**
         * Watcher to take care of our pass-code entry.
         */
        private final TextWatcher passcodeEntryWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Only the new total length picks the case, so each call updates one box: growth
                // to n fills box n, and shrinking to n empties box n+1.
                int newPasscodeLength = s.length();
                // For example, typing a third digit gives old 2 and new 3, so increasing is true
                // and box 3 takes the digit; deleting it gives old 3 and new 2, so it is false and
                // box 3 is emptied.
                boolean increasing = newPasscodeLength > oldPasscodeLength;
                switch (newPasscodeLength) {
                    case 0:
                        // Reaching zero length by deletion empties box 1; length 0 with no
                        // decrease changes nothing.
                        if (!increasing) {
                            box1_empty.setText("");
                            box1_filled.setVisibility(View.GONE);
                            box1_filled.startAnimation(animationFadeOut);
                        }

                        break;
                    case 1:
                        if (increasing) {
                            // For the first character the whole text is that character, so s is
                            // set directly; later cases take only the last character with
                            // subSequence.
                            box1_empty.setText(s);
                            box1_filled.setVisibility(View.VISIBLE);
                            box1_filled.startAnimation(animationFadeIn);

                        } else {
                            box2_empty.setText("");
                            box2_filled.setVisibility(View.GONE);
                            box2_filled.startAnimation(animationFadeOut);

                        }

                        break;
                    case 2:
                        if (increasing) {
                            // Stops the previous box's fade-in so it settles in its final state
                            // before the next box animates.
                            box1_filled.clearAnimation();
                            box2_empty.setText(s.subSequence(newPasscodeLength - 1, newPasscodeLength));
                            box2_filled.setVisibility(View.VISIBLE);
                            box2_filled.startAnimation(animationFadeIn);

                        } else {
                            box3_empty.setText("");
                            box3_filled.setVisibility(View.GONE);
                            box3_filled.startAnimation(animationFadeOut);
                        }

                        break;
                    case 3:
                        if (increasing) {
                            box2_filled.clearAnimation();
                            box3_empty.setText(s.subSequence(newPasscodeLength - 1, newPasscodeLength));
                            box3_filled.setVisibility(View.VISIBLE);
                            box3_filled.startAnimation(animationFadeIn);
                        } else {
                            box4_empty.setText("");
                            box4_filled.setVisibility(View.GONE);
                            box4_filled.startAnimation(animationFadeOut);
                        }

                        break;
                    case 4:
                        if (increasing) {
                            box3_filled.clearAnimation();
                            box4_empty.setText(s.subSequence(newPasscodeLength - 1, newPasscodeLength));
                            box4_filled.setVisibility(View.VISIBLE);
                            box4_filled.startAnimation(animationFadeIn);
                        } else {
                            box5_empty.setText("");
                            box5_filled.setVisibility(View.GONE);
                            box5_filled.startAnimation(animationFadeOut);
                        }
                        break;
                    case 5:
                        if (increasing) {
                            box4_filled.clearAnimation();
                            box5_empty.setText(s.subSequence(newPasscodeLength - 1, newPasscodeLength));
                            box5_filled.setVisibility(View.VISIBLE);
                            box5_filled.startAnimation(animationFadeIn);
                        } else {
                            box6_empty.setText("");
                            box6_filled.setVisibility(View.GONE);
                            box6_filled.startAnimation(animationFadeOut);
                        }
                        break;
                    // Reaching six fills the last box; its fade is started and then cleared at
                    // once, so box 6 shows filled without the animation playing, and
                    // afterTextChanged then starts validation.
                    case 6:
                        if (increasing) {
                            box5_filled.clearAnimation();
                            box6_empty.setText(s.subSequence(newPasscodeLength - 1, newPasscodeLength));
                            box6_filled.setVisibility(View.VISIBLE);
                            box6_filled.startAnimation(animationFadeIn);
                            box6_filled.clearAnimation();
                        }
                        break;
                    // A seventh character clears every box, and afterTextChanged then clears the
                    // text itself.
                    case 7:
                        //more than six characters: clear all boxes

                        box1_empty.setText("");
                        box2_empty.setText("");
                        box3_empty.setText("");
                        box4_empty.setText("");
                        box5_empty.setText("");
                        box6_empty.setText("");

                        // The filled views are hidden here without the fade-out used for single
                        // deletions. The clear in afterTextChanged then re-enters this watcher
                        // with length 0 after an old length of 7, which takes the deletion branch
                        // of case 0.
                        box1_filled.setVisibility(View.GONE);
                        box2_filled.setVisibility(View.GONE);
                        box3_filled.setVisibility(View.GONE);
                        box4_filled.setVisibility(View.GONE);
                        box5_filled.setVisibility(View.GONE);
                        box6_filled.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                // Saved after the switch so the next call compares against this length; after a
                // seventh character it is 7 when the nested clear arrives.
                oldPasscodeLength = newPasscodeLength;
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Clearing here fires the watcher again with empty text before this call
                // continues, so passcode below ends up empty.
                if (s.length() == 7) {
                    s.clear();
                }
                // Kept in step with the field on every change, so it is empty after a clear and
                // holds the full six characters when validation starts.
                passcode = s.toString();
                // Validation runs whenever the text ends at exactly six characters.
                if (s.length() == 6) {
                    validatePasscode();
                }
            }
        };

        /**
         * Creates a new instance of this fragment.
         *
         * @return the instantiated fragment
         */
        static EnterPasscodeActivityFragment newInstance() {

            // Takes no arguments, so the fragment carries no state in a Bundle and every instance
            // starts empty.
            return new EnterPasscodeActivityFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // attachToRoot is false, so the view is returned for the fragment manager to attach to
            // container itself.
            View v = inflater.inflate(R.layout.enter_passcode,
                    container, false);
            animationFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            animationFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            box1_empty = (TextView) v.findViewById(R.id.box1_empty);
            box1_filled = (TextView) v.findViewById(R.id.box1_filled);
            box2_empty = (TextView) v.findViewById(R.id.box2_empty);
            box2_filled = (TextView) v.findViewById(R.id.box2_filled);
            box3_empty = (TextView) v.findViewById(R.id.box3_empty);
            box3_filled = (TextView) v.findViewById(R.id.box3_filled);
            box4_empty = (TextView) v.findViewById(R.id.box4_empty);
            box4_filled = (TextView) v.findViewById(R.id.box4_filled);
            box5_empty = (TextView) v.findViewById(R.id.box5_empty);
            box5_filled = (TextView) v.findViewById(R.id.box5_filled);
            box6_empty = (TextView) v.findViewById(R.id.box6_empty);
            box6_filled = (TextView) v.findViewById(R.id.box6_filled);
            TextView forgotLink = (TextView) v.findViewById(R.id.forgot_link);
            // ORs the underline flag into the existing paint flags, so flags already set are kept.
            forgotLink.setPaintFlags(forgotLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            forgotLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //Clears the device pairing and returns to login
                    MyApplication app = (MyApplication) getActivity().getApplication();
                    // Takes the same steps as the no-account branch of onPairedAccountsUpdated;
                    // finishing the host activity keeps it off the back stack.
                    app.removeDeviceId();
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            });
            passcodeBoxes = (LinearLayout) v.findViewById(R.id.passcode_boxes);
            passcodeView = (EditText) v.findViewById(R.id.passcode);
            return v;

        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {

            // Tapping the boxes toggles the keyboard and clears focus from passcodeView, which is
            // the field that actually receives the characters the boxes display.
            passcodeBoxes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, 0);
                    passcodeView.clearFocus();
                }
            });
            // The watcher is attached here, after onCreateView has assigned every box view it
            // touches, so it never runs against null views.
            passcodeView.addTextChangedListener(passcodeEntryWatcher);
            // Focus goes to the passcode field so typed characters reach the watcher without a tap
            // first.
            passcodeView.requestFocus();
        }

        /**
         * Validates the user's passcode.
         */
        public void validatePasscode() {

            // Starts the progress indicator that each result callback in the activity destroys by
            // name.
            CustomIndeterminate.initInstance(getActivity(), this);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Removes a responder left from an earlier attempt under the same tag, so only the new
            // responder is registered under it after the commit.
            Fragment responder = fm.findFragmentByTag(PAIR_ACCOUNTS_RESPONDER_FRAGMENT);
            if (responder != null) {
                ft.remove(responder);
            }
            // The responder receives the six-character passcode read from the field that
            // afterTextChanged keeps current.
            responder = PairAccountsResponderFragment.newInstance(passcode);
            ft.add(responder, PAIR_ACCOUNTS_RESPONDER_FRAGMENT);
            // Committed allowing state loss like reenterPasscode, so a request started after state
            // was saved is still added rather than throwing.
            ft.commitAllowingStateLoss();
        }


    }


}
