/*
 * Shows a two-page swipeable tutorial with a dot indicator and login and sign-up buttons, then
 * hands off to the login or sign-up flow. onCreate locks smaller screens to portrait, caps the
 * height of a floating window, wires the TutorialFragmentAdapter into the ViewPager, and uses a
 * boolean resource to decide whether the buttons are hidden on the first page or only restyled
 * between pages. Both page fragments report a screen view to the app-wide event tracker when they
 * become the visible page. Back and both buttons start the next screen and then finish this
 * activity.
 */
package com.taldavo.android.member.activity.setup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.LogUtil;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialActivity extends AppCompatActivity {
    private final static String LOG_TAG = TutorialActivity.class.getName();
	
	@Override
    @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Masking with SCREENLAYOUT_SIZE_MASK keeps only the size bucket (small, normal, large,
        // xlarge) out of the packed screenLayout bits.
        int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Before API 13 smallestScreenWidthDp cannot be used, so the coarse size bucket decides:
        // normal and large are locked to portrait, while small and xlarge keep the default
        // orientation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE ||     // tablet
                    screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL) { // phone
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        else {
            // From API 13 on, a smallest width under 600dp is locked to portrait; a 360dp-wide
            // phone is locked, while a 600dp tablet is not.
            if (getResources().getConfiguration().smallestScreenWidthDp < 600) { // phone
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        if(getSupportActionBar() != null) {  // Just in case in future getSupportActionBar() returns null to prevent exception
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        setContentView(R.layout.tutorial);

        // When the theme shows this activity as a floating window, its height is capped at 85% of
        // the display: on a 1920-pixel-high screen the cap is 1632. A negative height
        // (MATCH_PARENT or WRAP_CONTENT) is also replaced by the cap.
        if (getWindow().isFloating()) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int height = (int) (metrics.heightPixels * 0.85);

            WindowManager.LayoutParams params = getWindow().getAttributes();
            if (params.height < 0 | params.height > height) {
                params.height = height;
            }
            // setAttributes pushes the edited params back to the window so it lays out with the
            // new height.
            getWindow().setAttributes(params);
        }

        TutorialFragmentAdapter adapter = new TutorialFragmentAdapter (getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById (R.id.pager);
        pager.setAdapter(adapter);
        // Each touch on the pager is routed through performClick, and its result is returned. An
        // IllegalArgumentException from it is logged and the touch is reported as not handled,
        // rather than being thrown.
        pager.setOnTouchListener (new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result;
                try {
                    result = v.performClick();
                }
                catch (IllegalArgumentException ex) {
                    LogUtil.e(LOG_TAG, "runtime exception in setOnTouchListener", ex);
                    result = false;
                }
                return (result);
            }
        });

        // The indicator is bound to the same pager. With snap on, the dot jumps to the new page
        // when paging ends rather than sliding during the swipe.
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById (R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setSnap(true);

        // Read once from a boolean resource, so it can vary by resource qualifier; the page
        // listener below captures this value.
        final boolean tutorialForceSwipeEnabled = getResources().getBoolean(R.bool.tutorial_force_swipe_enabled);
        final Button btnLogin = (Button)findViewById(R.id.tutorial_login);
        final Button btnSignUp = (Button)findViewById(R.id.tutorial_signup);

        // With forced swiping both buttons start hidden, so the user must move past page 0 before
        // they can log in or sign up. Otherwise the buttons are always visible and only their
        // background changes between pages.
        if (tutorialForceSwipeEnabled) {
            btnLogin.setBackgroundResource(R.drawable.btn_tutorial2);
            btnSignUp.setBackgroundResource(R.drawable.btn_tutorial2);
            btnLogin.setVisibility(Button.GONE);
            btnSignUp.setVisibility(Button.GONE);
        }
        else {
            btnLogin.setBackgroundResource(R.drawable.btn_tutorial1);
            btnSignUp.setBackgroundResource(R.drawable.btn_tutorial1);
        }

        // Each button starts its target screen and finishes this one.
        btnLogin.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(TutorialActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        btnSignUp.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(TutorialActivity.this, TellUsAboutYourselfActivity.class);
                startActivity(intent);
                finish();
            }
        });
        
        // CirclePageIndicator registers itself as the pager's page-change listener in setViewPager
        // and forwards page events on, so the listener goes on the indicator rather than on the
        // pager.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Page 0 hides the buttons under forced swiping and otherwise restores
                // btn_tutorial1; any later page shows the buttons or switches to btn_tutorial2.
                // Swiping back to page 0 reverses the change.
                if (tutorialForceSwipeEnabled) {
                    if(position == 0) {
                        btnLogin.setVisibility(Button.GONE);
                        btnSignUp.setVisibility(Button.GONE);
                    }
                    else {
                        btnLogin.setVisibility(Button.VISIBLE);
                        btnSignUp.setVisibility(Button.VISIBLE);
                    }
                }
                else {
                    if(position == 0) {
                        btnLogin.setBackgroundResource(R.drawable.btn_tutorial1);
                        btnSignUp.setBackgroundResource(R.drawable.btn_tutorial1);
                    }
                    else {
                        btnLogin.setBackgroundResource(R.drawable.btn_tutorial2);
                        btnSignUp.setBackgroundResource(R.drawable.btn_tutorial2);
                    }
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
	}
    /**
     * Back does not just close the tutorial: it starts the splash screen through
     * SplashActivity.makeIntent with false, then finishes this activity.
     */
    @Override
    public void onBackPressed() {
        LogUtil.d(LOG_TAG, "onBackPressed Called");
        
        Intent intent = SplashActivity.makeIntent(this, false);
        startActivity(intent);
        finish();
    }

    public static class TutorialPage2Fragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.tutorial_page_2, container, false);
        }
        /**
         * FragmentPagerAdapter changes this hint as pages become current. The tracker is reached
         * only when it exists and the fragment is attached to an activity; otherwise the view goes
         * untracked.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            // Make sure that we are currently visible
            if (isVisibleToUser) {
                // Try to get event tracker from member app data
                MemberAppData memAppData = MemberAppData.getInstance();
                EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
                if (eventTrackers != null && getActivity() != null) {
                    eventTrackers.trackScreen(this);
                }
            }
        }
    }

    /**
     * Same tracking as page 2; only the inflated layout differs.
     */
    public static class TutorialPage1Fragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.tutorial_page_1, container, false);
        }
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            // Make sure that we are currently visible
            if (isVisibleToUser) {
                // Try to get event tracker from member app data
                MemberAppData memAppData = MemberAppData.getInstance();
                EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
                if (eventTrackers != null && getActivity() != null) {
                    eventTrackers.trackScreen(this);
                }
            }
        }
    }

	public static class TutorialFragmentAdapter extends FragmentPagerAdapter {
        /**
         * Holds the page fragments by position. It starts with fresh instances, and
         * instantiateItem overwrites them with the fragments the manager actually uses.
         */
        Fragment[] fragments = new Fragment[2];

		public TutorialFragmentAdapter(FragmentManager fm) {
			super(fm);
            this.fragments[0] = new TutorialPage1Fragment();
            this.fragments[1] = new TutorialPage2Fragment();
		}
		@Override
		public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when no fragment for this position is
            // already in the manager, so it hands out the pre-built instance.
            return (this.fragments[position]);
		}
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation, super returns the fragment the FragmentManager restored instead of
            // calling getItem, so storing it keeps the array pointing at the live pages.
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            this.fragments[position] = fragment;
            return (fragment);
        }
		@Override
		public int getCount() {
            // The count is fixed at the array length, 2, which matches positions 0 and 1 used by
            // the page listener.
            return (this.fragments.length);
		}
	}
}
