package com.taldavo.android.member.activity.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.util.Utils;

public class AboutActivity extends BaseApplicationFragmentActivity {
	
	
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final MemberAppData memberAppData = MemberAppData.getInstance();
		// If either credential is missing, requestLogin(false) runs instead, and this method sets
		// no content view and adds no fragments.
		if (memberAppData.getDeviceToken() == null || memberAppData.getAccountKey() == null) {
			requestLogin(false);
		} else {			
			if(getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
            }

			setContentView(R.layout.settings_content);

			// A non-null saved state means the activity is being recreated, and the fragment
			// manager reattaches the fragments it added earlier; adding them again here would
			// create duplicates.
			if (savedInstanceState == null) {
				final FragmentManager fm = getSupportFragmentManager();
				final FragmentTransaction ft = fm.beginTransaction();
				final AboutFragment fragment = AboutFragment.newInstance();	
				ft.add(R.id.settings_content, fragment);
                // The responder is added without a container ID, so it takes no place in the
                // layout.
                MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
                ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");				
				ft.commit();
			}
		}
    }	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button is routed to onBackPressed, yet super's result is still returned for every
		// item.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
	
	public static class AboutFragment extends TrackingFragment {

		public AboutFragment(){}
		
		/**
		 * The arguments are an empty Bundle.
		 */
		public static AboutFragment newInstance() {
			final AboutFragment f = new AboutFragment();
			final Bundle args = new Bundle();
			f.setArguments(args);
			return f;
		}
		
	    /**
	     * this method is called to create the fragment's view
	     * @param inflater - the framework utility that inflates a view onto the current ViewGroup
	     * @param container - the parent ViewGroup that we're adding our inflated layout to
	     * @param savedInstanceState - the data provided when the fragment was saved
	     * @return View - the inflated View
	     */
	    @Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

			// Android passes a null container when the fragment is not placed in a view hierarchy,
			// so no view is inflated in that case.
			if (container == null) {
				return null;
			}

	        View aboutView = inflater.inflate(R.layout.about, container, false);
	
	        final TextView csrPhoneNumberText = (TextView) aboutView.findViewById(R.id.about_csr_number);
	           
            final InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
            if(installationConfiguration != null){
                final String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
                final boolean isTablet = getResources().getBoolean(R.bool.isTablet);
                String csrPhoneTxt;
                // A click-to-dial link is offered only on non-tablet devices with a non-empty
                // number. With the number 555, the underlined resource is formatted and a tap
                // fires ACTION_DIAL with tel:555, which opens the dialer without placing the call.
                // On a tablet the raw number is shown and has no listener.
                if(!isTablet && !TextUtils.isEmpty(csrPhoneNumber)) {
                    csrPhoneTxt = getString(R.string.about_csr_number_underlined, csrPhoneNumber);
                    csrPhoneNumberText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:"+csrPhoneNumber));
                            startActivity(intent);
                        }
                    });
                } else {
                    csrPhoneTxt = csrPhoneNumber;
                }
                
                // The check is on the text to display, not the raw number. A null or empty
                // number hides the row.
                if(!TextUtils.isEmpty(csrPhoneTxt)){
                    Spanned html = Utils.fromHtml(csrPhoneTxt);
                    csrPhoneNumberText.setText(html);
                } else {
                    csrPhoneNumberText.setVisibility(View.GONE);
                }
            }
            else
            {
                csrPhoneNumberText.setVisibility(View.GONE);
            }

	        TextView eulaLinkTextView = (TextView) aboutView.findViewById(R.id.about_eula_link);
	        String eulaLink = getString(R.string.license_agreement);
	        String eulaLinkText = getString(R.string.about_eula_link_text);
	        // If the link-text resource is empty, the URL itself becomes the visible text; both
	        // values go into the HTML resource.
	        if (eulaLinkText == null || eulaLinkText.length() == 0) {
	        	eulaLinkText = eulaLink;
	        }
	        Spanned html = Utils.fromHtml(getString(R.string.about_eula_link_html, eulaLink, eulaLinkText));
	        eulaLinkTextView.setText(html);
	        // LinkMovementMethod makes the anchor in the HTML respond to taps.
	        eulaLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
	
	        TextView versionTextView = (TextView) aboutView.findViewById(R.id.about_version_text);

	        String platinumVersion = Utils.getVersionName(getActivity());
	        String svnRevision = Utils.getRevisionNumber(getActivity());
	        String versionText = getString(R.string.about_version_text, platinumVersion, svnRevision);
	        versionTextView.setText(versionText);
	
	        String yearValue = Utils.getCurrentYear().toString();
			String copyrightText = getString(R.string.about_taldavo_copyright, yearValue);
			TextView tvCopyright = (TextView) aboutView.findViewById(R.id.about_taldavo_copyright);
			tvCopyright.setText(copyrightText);
			
			copyrightText = getString(R.string.about_vidyo_copyright, yearValue);
			tvCopyright = (TextView) aboutView.findViewById(R.id.about_vidyo_copyright);
			tvCopyright.setText(copyrightText);
	        tvCopyright.setMovementMethod(LinkMovementMethod.getInstance());
	
	        return aboutView;
	    }
	
		
	}
		
}
