package com.taldavo.android.member.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.settings.ChangeLocationActivity;
import com.taldavo.android.member.activity.setup.CompleteEnrollmentActivity;
import com.taldavo.android.member.activity.setup.LoginAssistanceActivity;
import com.taldavo.android.member.activity.setup.TellUsAboutYourselfActivity;
import com.taldavo.android.member.activity.setup.UpdatedTermsOfUseActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.member.UnenrolledMember;
import com.taldavo.android.member.fragment.AuthenticateMemberResponderFragment;
import com.taldavo.android.member.fragment.GetAccountInfoResponderFragment;
import com.taldavo.android.member.fragment.PushTokenResponderFragment;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

/**
 * This is an implementation of the login page.
 */
public class LoginActivity extends BaseApplicationFragmentActivity implements AuthenticateMemberResponderFragment.AuthenticateMemberListener, GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener {
	/**
	 * Tag identifying dialog fragment displayed to indicate invalid username
	 * password.
	 */
	private static final String INVALID_USERNAME_PASSWORD_DIALOG = "invalidUsernamePasswordDialog";
	/** Name of responder fragment */
	private static final String AUTHENTICATE_MEMBER_RESPONDER_TAG = "AuthenticateMemberResponderFragment";
	/** Name of responder fragment */
	private static final String ACCOUNT_INFO_RESPONDER_TAG = "AccountInfoResponderFragment";
	/** Name of responder fragment */
	private static final String PUSH_TOKEN_RESPONDER_TAG = "PushTokenResponderFragment";

	/** log tag */
	private static final String LOG_TAG = LoginActivity.class.getName();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d(LOG_TAG, "onCreate Called");
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(false);
		}
		if (savedInstanceState == null) {
			String storedUsername = Utils.getSharedPreferenceString(this, "my_username");
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment fragment = LoginActivityFragment.newInstance(storedUsername);
			ft.add(android.R.id.content, fragment);
			ft.commit();
		}
	}

	/**
	 * Responsible for handling the hardware back button being pressed to
	 * gracefully exit = Kill the apps activity.
	 **/
	@Override
	public void onBackPressed() {
		Log.d(LOG_TAG, "onBackPressed Called");
		Intent intent = new Intent("kill");
		sendBroadcast(intent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onInvalidUsernamePassword() {
		LogUtil.d(LOG_TAG, "onInvalidUsernamePassword called");
		CustomAlertDialogFragment.showSimpleDialog(LoginActivity.this, INVALID_USERNAME_PASSWORD_DIALOG, R.string.login_invalid_credentials);
		LoginActivityFragment fragment = (LoginActivityFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (fragment != null) {
			fragment.clearUsernameAndPasswordFields();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCompleteEnrollment(String userName, String oldPassword, boolean missingLegalResidency, UnenrolledMember unenrolledMember) {
		LogUtil.d(LOG_TAG, "onCompleteEnrollment called");
		Intent intent = CompleteEnrollmentActivity.makeIntent(LoginActivity.this, userName, oldPassword, missingLegalResidency, unenrolledMember);
		intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(intent);
		finish();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAuthenticationSuccessful(boolean missingLegalResidency, boolean updatedDisclaimer, Disclaimer memberDisclaimer) {
		LogUtil.d(LOG_TAG, "onAuthenticationSuccessful called");

		MemberAppData memAppData = MemberAppData.getInstance();
		EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
		if (eventTrackers != null) {
			eventTrackers.trackSucessfulLogin();
		}

		if (missingLegalResidency) {
			Intent intent = new Intent(LoginActivity.this, ChangeLocationActivity.class);
			startActivityForResult(intent, 102);
		} else if (updatedDisclaimer) {
			Intent intent = UpdatedTermsOfUseActivity.makeIntent(LoginActivity.this, updatedDisclaimer, memberDisclaimer);
			startActivityForResult(intent, 103);
		} else {
			requestAccountInfo();
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 102 || requestCode == 103) {
			if (resultCode == RESULT_OK) {
				requestAccountInfo();
			} else {
				Intent intent = new Intent("kill");
				sendBroadcast(intent);
			}
		}
	}

	/**
	 * Adds the responder fragments that fetch the account info and register
	 * the push token.
	 */
	private void requestAccountInfo() {
		MemberAppData memAppData = MemberAppData.getInstance();
		String accountKey = memAppData.getAccountKey();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment responder = fm.findFragmentByTag(ACCOUNT_INFO_RESPONDER_TAG);
		responder = GetAccountInfoResponderFragment.newInstance(accountKey);
		ft.add(responder, ACCOUNT_INFO_RESPONDER_TAG);
		Fragment pushTokenResponder = PushTokenResponderFragment.newInstance();
		ft.add(pushTokenResponder, PUSH_TOKEN_RESPONDER_TAG);
		ft.commit();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAccountInfoRetrieved(Member member) {
		Log.d(LOG_TAG, "onAccountInfoRetrieved Called");
		Intent intent = new Intent(LoginActivity.this, AfterLoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
	}

    /**
     * @return the correct remember-me character sequence based on the value
     * of the given character sequence
     */
    private static CharSequence getCharSequence(Context context, CharSequence username) {
        return Utils.isEmailValid(context, username.toString()) ? new RememberedEmailCharSequence(username) : new RememberedUsernameCharSequence(username);
    }

    /**
     * Abstract superclass for the remember-me character sequences
     */
    private static abstract class AbsLoginCharSequence implements CharSequence {
        protected static char DOT = '\u2022';
        protected static char BLANK = '\u0000';
        protected static int NUM_EXPOSED = 3;
        protected CharSequence mSource;

        public AbsLoginCharSequence(CharSequence source) {
            mSource = source;
        }

        @Override public int length() {
            return mSource.length(); // Return default
        }

        @Override public CharSequence subSequence(int start, int end) {
            return mSource.subSequence(start, end); // Return default
        }
    }

    /**
     * Remember-me character sequence for an email address
     */
    private static class RememberedEmailCharSequence extends AbsLoginCharSequence {
        private static final String ATSIGN = "@";
        private static final String PERIOD = ".";
        private int indexOfAtSign = -1;
        private int indexOfLastDot = -1;
        private int nameThreshold = -1;
        private int domainThreshold = -1;

        public RememberedEmailCharSequence(CharSequence source) {
            super(source);
            indexOfAtSign = source.toString().indexOf(ATSIGN);
            indexOfLastDot = source.toString().lastIndexOf(PERIOD);
            nameThreshold = indexOfAtSign < NUM_EXPOSED ? indexOfAtSign : NUM_EXPOSED;
            domainThreshold = indexOfLastDot <= indexOfAtSign + NUM_EXPOSED + 1 ? indexOfLastDot : indexOfAtSign + NUM_EXPOSED + 1;
        }

        @Override public char charAt(int index) {
            return index == 0 || index == indexOfAtSign || index == indexOfAtSign + 1 || index >= indexOfLastDot ? mSource.charAt(index)
                    : (index > 0 && index <= nameThreshold) || (index > indexOfAtSign + 1 && index <= domainThreshold) ? DOT : BLANK;
        }
    }

    /**
     * Remember-me character sequence for a username
     */
    private static class RememberedUsernameCharSequence extends AbsLoginCharSequence {
        protected int threshold = -1;

        public RememberedUsernameCharSequence(CharSequence source) {
            super(source);
            threshold = mSource.length() < NUM_EXPOSED ? mSource.length() : NUM_EXPOSED;
        }

        @Override public char charAt(int index) {
            return index == 0 ? mSource.charAt(index) : (index > 0 && index <= threshold) ? DOT : BLANK;
        }
    }

    public static class LoginActivityFragment extends TrackingFragment {
        private EditText usernameText;
        private EditText passwordText;
        private CheckBox rememberMe;

        private static final String STORED_USERNAME = "storedUsername";

        static LoginActivityFragment newInstance(String storedUsername) {
            LoginActivityFragment fragment = new LoginActivityFragment();
            Bundle bun = new Bundle();
            bun.putString(STORED_USERNAME, storedUsername);
            fragment.setArguments(bun);
            return fragment;
        }


        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.login, container, false);
            usernameText = (EditText) view.findViewById(R.id.login_username);
            passwordText = (EditText) view.findViewById(R.id.login_password);
            rememberMe = (CheckBox) view.findViewById(R.id.login_remember_me);
            final Button loginButton = (Button) view.findViewById(R.id.login_btn);
            TextView needHelpTextView = (TextView) view.findViewById(R.id.login_need_help);
            TextView signUpTextView = (TextView) view.findViewById(R.id.login_signup);

            final String storedUsername = getArguments().getString(STORED_USERNAME);

            if (storedUsername != null) {
                usernameText.setText(storedUsername);
                rememberMe.setChecked(true);
                passwordText.setTypeface(Typeface.DEFAULT);
                usernameText.setTransformationMethod(new PasswordTransformationMethod() {
                    @Override public CharSequence getTransformation(CharSequence source, View view) {
                        return LoginActivity.getCharSequence(getContext(), source);
                    }
                });
                passwordText.requestFocus();
                passwordText.post(new Runnable() {

                    @Override public void run() {
                        passwordText.requestFocus();

                    }
                });
            }
            usernameText.addTextChangedListener(new TextWatcher() {
                private CharSequence newChars = null;

                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (usernameText.getTransformationMethod() != null && !TextUtils.isEmpty(storedUsername) && s.length() > storedUsername.length() && newChars == null) {
                        newChars = s.subSequence(start, start + count);
                    }
                }

                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override public void afterTextChanged(Editable s) {
                    // Once the remembered username is edited, drop the masking and keep only the newly typed characters
                    if (usernameText.getTransformationMethod() != null && !TextUtils.isEmpty(storedUsername) && !s.toString().equals(storedUsername)) {
                        usernameText.setTransformationMethod(null);
                        usernameText.getText().clear();

                        if (newChars != null) {
                            usernameText.setText(newChars);
                            usernameText.setSelection(newChars.length());
                        }
                        usernameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        getArguments().remove(STORED_USERNAME);
                        newChars = null;
                    }

                }
            });

            loginButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String username = usernameText.getText().toString().trim();
                    String password = passwordText.getText().toString().trim();
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    AuthenticateMemberResponderFragment fragment = AuthenticateMemberResponderFragment.newInstance(username, password,
                            rememberMe.isChecked());
                    ft.add(fragment, AUTHENTICATE_MEMBER_RESPONDER_TAG);
                    ft.commit();
                }
            });

            needHelpTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), LoginAssistanceActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            });

            String appName = getString(R.string.app_name);
            String signUpText = getString(R.string.login_signup, appName);
            signUpTextView.setText(signUpText);
            signUpTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), TellUsAboutYourselfActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            });

            passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean result = false;
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        loginButton.performClick();
                        result = true;
                    }
                    return result;
                }
            });

            return view;
        }

        public void clearUsernameAndPasswordFields() {
            if (usernameText != null) {
                usernameText.getText().clear();
            }
            if (passwordText != null) {
                passwordText.getText().clear();
            }
            usernameText.requestFocus();
        }
    }
}
