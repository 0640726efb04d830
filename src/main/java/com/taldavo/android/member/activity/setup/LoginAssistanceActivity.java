package com.taldavo.android.member.activity.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.util.LogUtil;

/**
 * Offers the two kinds of help with signing in: finding the e-mail address of the account
 * ({@link ForgotEmailActivity}) and resetting the password ({@link ForgotPasswordActivity}).
 * The login screen finishes itself when it opens this one, so leaving goes back to it through the
 * splash screen.
 */
public class LoginAssistanceActivity extends BaseApplicationFragmentActivity {

    private static final String LOG_TAG = LoginAssistanceActivity.class.getName();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.login_assistance);

        findViewById(R.id.login_assistance_forgot_email_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // This screen stays, so back from the help returns here.
                startActivity(new Intent(LoginAssistanceActivity.this, ForgotEmailActivity.class));
            }
        });

        findViewById(R.id.login_assistance_forgot_password_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(LoginAssistanceActivity.this, ForgotPasswordActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns to the login screen, skipping the splash delay.
     */
    @Override
    public void onBackPressed() {
        LogUtil.d(LOG_TAG, "onBackPressed Called");
        final Intent intent = SplashActivity.makeIntent(this, true);
        startActivity(intent);
        finish();
    }
}
