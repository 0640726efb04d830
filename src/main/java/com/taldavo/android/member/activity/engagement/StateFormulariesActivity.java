/*
 * Shows the formulary message for the member's state. The title is a string resource formatted
 * with the state code from the shared MemberAppData instance, using the app's supported locale.
 * The message body comes from the formularyMessage intent extra and is rendered as HTML.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

public class StateFormulariesActivity extends BaseApplicationFragmentActivity {

    private static final String FORMULARY_MESSAGE = "formularyMessage";
    private static final String LOG_TAG = StateFormulariesActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d(LOG_TAG, "onCreate Called");

        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        MemberAppData memAppData = MemberAppData.getInstance();

        setTitle(String.format(Utils.getSupportedLocale(this),
                getString(R.string.choose_pharmacy_formularies_title), memAppData.getStateCode()));

        String formualryMessage = getIntent().getStringExtra(FORMULARY_MESSAGE);

        // Setting the content view has to come before findViewById, or the message view would not
        // be found.
        setContentView(R.layout.state_formularies);

        TextView message = (TextView) findViewById(R.id.state_formularies_message);
        message.setText(Utils.fromHtml(formualryMessage));
    }
}
