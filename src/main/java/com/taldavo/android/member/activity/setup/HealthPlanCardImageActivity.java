/*
 * Shows a health plan card image that arrives as a Base64 string. makeIntent places the string in
 * an intent extra, and on first creation onCreate copies it into the fragment's arguments. The
 * fragment decodes the string to a bitmap and scales it, keeping its aspect ratio, to fit within
 * 85% of the device width and 45% of the device height. It then sizes the ImageView to the scaled
 * bitmap. The up button behaves like back.
 */
package com.taldavo.android.member.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.LogUtil;

public class HealthPlanCardImageActivity extends BaseApplicationFragmentActivity {

	/**
	 * The image must be Base64-encoded bitmap data, because the fragment decodes it without
	 * checking it first.
	 */
	public static Intent makeIntent (final Context context, final String cardImage){
		final Intent intent = new Intent(context, HealthPlanCardImageActivity.class);
		intent.putExtra(HEALTH_PLAN_CARD_IMAGE, cardImage);
		
		return intent;
	}
	
	private static final String LOG_TAG = HealthPlanCardImageActivity.class.getName();

	private static final String HEALTH_PLAN_CARD_IMAGE = "healthPlanCardImage";
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		LogUtil.d(LOG_TAG, "onCreate Called");
		
		if (getSupportActionBar()!=null) {
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}	
		
		// On recreation the retained fragment is restored, so the extra is read and handed over
		// only once.
		if (savedInstanceState == null) {
			final String imageString = getIntent().getStringExtra(HEALTH_PLAN_CARD_IMAGE);

			final FragmentManager fm     = getSupportFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();
			final Fragment fragment = HealthPlanCardImageActivityFragment.newInstance(imageString);
			ft.add(android.R.id.content, fragment);
			ft.commit();
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Up behaves like back, and the item still goes on to the superclass.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
	
	public static class HealthPlanCardImageActivityFragment extends TrackingFragment {

	   private static final String IMAGE_STRING = "imageString";
		
		static HealthPlanCardImageActivityFragment newInstance(final String imageString) {
			final HealthPlanCardImageActivityFragment fragment = new HealthPlanCardImageActivityFragment();

			final Bundle bundle = new Bundle();
			bundle.putString(IMAGE_STRING, imageString);
            fragment.setArguments(bundle);
			return fragment;
		}

	    @Override
	    public void onCreate(final Bundle savedInstanceState) {
	        // The fragment instance is kept across configuration changes.
	        setRetainInstance(true);
	        super.onCreate(savedInstanceState);
	    }

		
		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			
			final String imageString = getArguments().getString(IMAGE_STRING);
			
			final View view = inflater.inflate(R.layout.health_plan_card_image, container, false);
			
			// Flag 0 is Base64.DEFAULT.
			final byte[] decodedString = Base64.decode(imageString, 0);
			final Bitmap cardImageBitMap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			final ImageView cardImageView = (ImageView) view.findViewById(R.id.card_image);

			//
			// Scale the card image - no stretching.
			//
			
			final MemberAppData memAppData = MemberAppData.getInstance();
			final int deviceWidth = memAppData.getDeviceWidth();
			final int deviceHeight = memAppData.getDeviceHeight();
			
			int width = cardImageBitMap.getWidth();
			int height = cardImageBitMap.getHeight();
			// Each factor is the ratio of the target box to the image on one axis. With a 1080 x
			// 1920 device and a 1000 x 600 image, xScale = 918 / 1000 = 0.918 and yScale = 864 /
			// 600 = 1.44.
			final float xScale = (float) (deviceWidth * .85) / width;
			final float yScale =(float) (deviceHeight * .45) / height;
	
	
			// The smaller factor is used on both axes, so the image fits the box without
			// stretching. In the example 0.918 wins, giving about 918 x 551.
			final float scale = xScale <= yScale ? xScale : yScale;

			final Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			final Bitmap scaledBitmap = Bitmap.createBitmap(cardImageBitMap, 0, 0, width, height, matrix, true);

			width = scaledBitmap.getWidth();
			height = scaledBitmap.getHeight();
			cardImageView.setImageBitmap(scaledBitmap);

			//
			// resize the image view to the scaled image
			//

			final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardImageView.getLayoutParams();
			params.width = width;
			params.height = height;
			cardImageView.setLayoutParams(params);
			
			return view;
		}		

	}
}
