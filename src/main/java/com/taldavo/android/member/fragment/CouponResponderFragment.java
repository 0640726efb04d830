/*
 * Applies a coupon code to an engagement and passes the updated costs back to the host activity.
 * newInstance stores the engagement, the code and a progress-dialog flag in the arguments.
 * sendRequest posts the code to the engagement's coupon URL using the stored account key and
 * device token. On 200, handleRestClientResult copies the coupon's new cost fields into the
 * EngagementInfo before notifying the listener. A 400 with a body shows an invalid-coupon alert
 * whose OK button clears the entry field and removes this fragment.
 */
package com.taldavo.android.member.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import java.net.HttpURLConnection;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.billing.Coupon;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * This fragment handles any request to apply a coupon to an engagement.
 */
public class CouponResponderFragment extends RestClientResponderFragment {

	
	private static final String ENGAGEMENT_PATH = "/restws/mem/entities/engagement/";
	private static final String APPLY_ANDROID_COUPON_PATH = "/applyAndroidCoupon";

	private static final String ENGAGEMENT_INFO = "engagementInfo";
	private static final String COUPON_CODE = "couponCode";
	private static final String SHOW_PROGRESS_DIALOG = "showProgressDialog";
	
	/**
	 * Read from the arguments in onCreate and returned by showProgressDialog. It stays false when
	 * there are no arguments.
	 */
	private boolean showProgressDialog;
	
	
	/* LISTENER TO BE NOTIFIED OF CALLBACK FROM THIS FRAGMENT */
	
	public interface OnCouponAppliedListener {
		public void onCouponApplied(EngagementInfo engagementInfo, Coupon coupon);
	}
	
	public static CouponResponderFragment newInstance(EngagementInfo engagementInfo, String couponCode, boolean showProgressDialog) {
		CouponResponderFragment f = new CouponResponderFragment();
		
		Bundle args = new Bundle();
		args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
		args.putString(COUPON_CODE, couponCode);
		args.putBoolean(SHOW_PROGRESS_DIALOG, showProgressDialog);
		f.setArguments(args);
		
		return f;
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = this.getArguments();
		if(args != null) {
			showProgressDialog = args.getBoolean(SHOW_PROGRESS_DIALOG);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The result is discarded; this only makes a host activity of the wrong type fail at
		// attach time.
		this.getListener();
	}
	
	public OnCouponAppliedListener getListener() {
		// The cast throws ClassCastException if the host activity does not implement
		// OnCouponAppliedListener.
		return (OnCouponAppliedListener)getActivity();
	}
	
	
	@Override
	public void handleRestClientResult(int resultCode, String result) {

		if ((resultCode == HttpURLConnection.HTTP_OK) && (result != null)) {

			EngagementInfo engagementInfo = this.getArguments().getParcelable(ENGAGEMENT_INFO);

			// parse the response into a Coupon
			Gson gson = new Gson();
			Coupon coupon = gson.fromJson(result, Coupon.class);

			// Four fields are copied from the response: cost, extension copay, the zero-cost flag
			// and the transfer-cost flag. The listener then gets the updated EngagementInfo
			// together with the Coupon.
			engagementInfo.setEngagementCost(coupon.getNewCost());
			engagementInfo.setEngagementExtensionCost(coupon.getNewExtensionCopay());
			engagementInfo.setZeroCostEngagement(coupon.isNewZeroCostEngagement());
			engagementInfo.setTransferCostChanged(coupon.isTransferCostChanged());

			this.getListener().onCouponApplied(engagementInfo, coupon);

		} else if (resultCode == 400 && result != null) {
			//there is an error. Inform the user.
			invalidCouponAlert(this.getString(R.string.valid_coupon_alert), this.getActivity());
		} else {
			this.handleRestClientError(resultCode, result);
		}
	}
	
	/**
	 * Coupon Validation
	 * 
	 */

	private void invalidCouponAlert(String msg, final Activity activity){

		CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
		params.buildOneButtonDialog(msg, R.string.misc_ok, true);

		CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {

			@Override
			public void onPositiveClick(int id) {

				// Assumes the host activity's layout has a view with id couponTextField. Clearing
				// it makes the user enter the code again.
				TextView couponTextField = (TextView)activity.findViewById(R.id.couponTextField);

				couponTextField.setText("");

				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// The lookup uses the fragment manager and the "CouponResponderFragment" tag, so
				// it removes whichever instance has that tag.
				Fragment prev = fm.findFragmentByTag("CouponResponderFragment");
				if (prev != null) {
					ft.remove(prev);
				}

				// Because the removal goes on the back stack, pressing Back reverses it.
				ft.addToBackStack(null);

				ft.commit();
			}

			@Override
			public void onNegativeClick(int id) {
				// no op
			}
		};

		CustomAlertDialogFragment.showDialog(this.getActivity(), "invalid_coupon", params, listener);
	}



	@Override
	public void sendRequest() {

		MemberAppData memberAppData = MemberAppData.getInstance();

		Bundle args = this.getArguments();
		EngagementInfo engagementInfo = (EngagementInfo) args.getParcelable(ENGAGEMENT_INFO);
		String couponCode = args.getString(COUPON_CODE);
		
		
		// Build the URL
		String engagementId = engagementInfo.getEngagementId()
		.getEncryptedId();
		
		// Example: encrypted id "abc" gives
		// "/restws/mem/entities/engagement/abc/applyAndroidCoupon".
		String url =  ENGAGEMENT_PATH+ engagementId + APPLY_ANDROID_COUPON_PATH;

		// user (account key)
		String user = memberAppData.getAccountKey();
		String password = memberAppData.getDeviceToken();
		
		Bundle params = new Bundle();
		// The coupon code is the only parameter sent. The engagement is identified only by the
		// URL.
		params.putString(COUPON_CODE, couponCode);

		this.requestData(Utils.getOnlineCareBaseUrl(this.getActivity()), 
				url, 
				3, 
				user, 
				password, 
				params);
	}
	
	
	@Override
	public boolean showProgressDialog() {
		return this.showProgressDialog;
	}
	
}
