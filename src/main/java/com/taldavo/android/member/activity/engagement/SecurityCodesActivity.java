/*
 * Shows a fixed explanation screen with two ways out: the done button finishes the activity
 * directly, and the action bar's home arrow goes through onBackPressed.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;

/**
 * Explains where the security code of a credit card is printed. Opened from the credit card form.
 */
public class SecurityCodesActivity extends BaseApplicationFragmentActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getSupportActionBar returns null when the activity has no action bar, so the up arrow is
        // set only when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.security_codes);

        findViewById(R.id.security_codes_done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home arrow is treated as back and consumed; every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
