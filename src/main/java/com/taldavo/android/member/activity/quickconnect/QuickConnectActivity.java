package com.taldavo.android.member.activity.quickconnect;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.activity.engagement.BeforeYouBeginActivity;
import com.taldavo.android.member.activity.engagement.ChooseWhoActivity;
import com.taldavo.android.member.amwell.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.provider.reviewConnection.ReviewConnection;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.quickconnect.Branding;
import com.taldavo.android.member.entities.quickconnect.Tile;
import com.taldavo.android.member.fragment.GetAccountInfoResponderFragment;
import com.taldavo.android.member.fragment.MemberDependentResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.fragment.MenuFragment;
import com.taldavo.android.member.fragment.QuickConnectResponderFragment;
import com.taldavo.android.member.fragment.ReviewConnectionResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilder;
import com.taldavo.android.member.util.CustomIndeterminate;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.VersionUtils;

/**
 * This activity displays the Quick Connect branding and its provider tiles.
 */
public class QuickConnectActivity extends BaseApplicationFragmentActivity implements
        QuickConnectResponderFragment.OnQuickConnectConnectionUpdatedListener,
        MemberDependentResponderFragment.OnExistingDependentListener,
        ReviewConnectionResponderFragment.OnReviewConnectionUpdatedListener,
        GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener {

    protected static final String LOG_TAG = QuickConnectActivity.class.getName();

    private static final String QUICK_CONNECT_RESPONDER_TAG = "QuickConnectResponder";

    private static final String EXISITING_DEPENDENT_RESPONDER_TAG = "ExistingDependentResponder";

    private static final String ACCOUNT_INFO_RESPONDER_TAG = "AccountInfoResponder";

    /**
     * Result of the latest quick connect lookup. It is kept so the dependents and review
     * connection callbacks can pass it on.
     */
    private Provider provider;

    /**
     * Set while a tile click is being processed, so repeated clicks are ignored.
     */
    private static boolean isProcessing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d(LOG_TAG, "onCreate returned");
        isReauthenticationRequired = true;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        MemberAppData memberAppData = MemberAppData.getInstance();

        // May be null here. It is used only in the else branch, after the check below has
        // confirmed it is present.
        String accountKey = memberAppData.getAccountKey();

        // if device token or account key are not present, send the user to SplashActivity
        if (memberAppData.getDeviceToken() == null || memberAppData.getAccountKey() == null) {
            // If either value is missing, the user goes to SplashActivity and this activity ends.
            // No fragments are added in that case.
            Intent intent = SplashActivity.makeIntent(this, false);
            startActivity(intent);
            finish(); // terminate this activity
        }
        else {
            setTitle(getString(R.string.quick_connect_title));

            // Fragments are added only on a fresh start. After recreation the fragment manager
            // restores them, and adding them again would duplicate them.
            if (savedInstanceState == null) {
                // Get the fragment manager.
                FragmentManager fm = getSupportFragmentManager();

                // Start a new transaction.
                FragmentTransaction ft = fm.beginTransaction();

                GetAccountInfoResponderFragment accountInfoResponder =
                        GetAccountInfoResponderFragment.newInstance(accountKey);
                ft.add(accountInfoResponder, ACCOUNT_INFO_RESPONDER_TAG);

                // The only fragment here with a view. It fills the activity's content area and is
                // added without a tag.
                ft.add(android.R.id.content, QuickConnectFragment.newInstance());

                // Get the menu from xml and attach to main activity.
                MenuFragment menu = new MenuFragment();
                ft.add(menu, "MenuFragment");

                // add the polling responder, so we can respond to member updated events
                MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment =
                        new MemberUpdatesPollingResponderFragment();
                ft.add(memberUpdatesPollingResponderFragment,
                        "memberUpdatesPollingResponder");

                ft.commit();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onResume()
     */
    @Override
    protected void onResume() {
        // isProcessing is static, so it is shared by every instance. Clearing it on resume
        // re-enables tile clicks after returning from a screen a tile opened.
        isProcessing = false;
        super.onResume();
    }

    /**
     * The fragment that shows the Quick Connect branding and provider tiles.
     */
    public static class QuickConnectFragment extends SherlockFragment {

        /**
         * Constructs a new instance of this class.
         *
         * @return
         */
        public static QuickConnectFragment newInstance() {

            QuickConnectFragment fragment = new QuickConnectFragment();

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        /*
         * (non-Javadoc)
         * @see android.support.v4.app.Fragment#onConfigurationChanged(android.content.res.Configuration)
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);

            int orientation = newConfig.orientation;
            TextView headerText = (TextView) getActivity().findViewById(R.id.quick_connect_header_text);

            LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // New params are built each time, so in landscape the top margin goes back to 0.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                txtParams.setMargins(0,
                        (int) getResources().getDimension(R.dimen.quick_connect_header_margin_top_portrait), 0, 0);
            }

            headerText.setLayoutParams(txtParams);
        }

        /*
         * (non-Javadoc)
         * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
         * android.view.ViewGroup, android.os.Bundle)
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = null;

            // With no container, or no branding below, no view is returned and the content area
            // stays empty.
            if (container == null) {
                return null;
            }

            // Retrieve the branding.
            MemberAppData memAppData = MemberAppData.getInstance();
            Branding branding = memAppData.getBranding();

            if (branding == null) {
                return null;
            }

            // Set the view.
            view = inflater.inflate(R.layout.quick_connect, container, false);

            TextView headerText = (TextView) view.findViewById(R.id.quick_connect_header_text);
            TextView subHeaderText = (TextView) view.findViewById(R.id.quick_connect_subheader_text);

            RelativeLayout btn1Layout = (RelativeLayout) view.findViewById(R.id.quick_connect_btn_1_layout);
            RelativeLayout btn2Layout = (RelativeLayout) view.findViewById(R.id.quick_connect_btn_2_layout);
            RelativeLayout btn3Layout = (RelativeLayout) view.findViewById(R.id.quick_connect_btn_3_layout);
            RelativeLayout btn4Layout = (RelativeLayout) view.findViewById(R.id.quick_connect_btn_4_layout);

            int orientation = getResources().getConfiguration().orientation;

            LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // In portrait, add a top margin to the header text.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                txtParams.setMargins(0,
                        (int) getResources().getDimension(R.dimen.quick_connect_header_margin_top_portrait), 0, 0);
            }

            headerText.setLayoutParams(txtParams);

            // An empty string keeps the layout's default text. getQcHeaderText must not return
            // null here, or equals throws.
            if (!branding.getQcHeaderText().equals("")) {
                headerText.setText(branding.getQcHeaderText());
            }

            if (!branding.getQcSubheaderText().equals("")) {
                subHeaderText.setText(branding.getQcSubheaderText());
            }

            Tile[] tiles = branding.getTiles();

            // With 0 tiles, button 1 gets the default button (tile is null). With 1 tile, button 1
            // gets tiles[0]. The other three layouts stay empty.
            if (branding.getNumOfTiles() == 0 || branding.getNumOfTiles() == 1) {
                // if zero tiles are returned, the default quick connect button will be loaded
                buildLayout(btn1Layout, (branding.getNumOfTiles() == 0) ? null : tiles[0]);
            }
            else {
                // Up to four tiles are placed into the four button layouts.
                for (int i = 0; i < branding.getNumOfTiles(); i++) {
                    Tile tile = tiles[i];

                    // Indices above 3 match no case, so tiles past the fourth are not shown. tiles
                    // must hold at least getNumOfTiles() entries.
                    switch (i) {
                        case 0:
                            buildLayout(btn1Layout, tile);
                            break;
                        case 1:
                            buildLayout(btn2Layout, tile);
                            break;
                        case 2:
                            buildLayout(btn3Layout, tile);
                            break;
                        case 3:
                            buildLayout(btn4Layout, tile);
                            break;
                    }
                }
            }

            return view;
        }

        /**
         * Trigger application of the color filter to the tile
         *
         * @param view
         * @param filter
         */
        private void setColorFilter(View view, Integer filter) {
            // null removes the filter and restores the normal look after touch-up.
            if (filter == null) {
                view.getBackground().clearColorFilter();
            }
            else {
                // Each colour channel is multiplied by mul/255 and 0 is added. With mul 109 gray,
                // a channel of 200 becomes 200*109/255, about 85, which darkens the tile to
                // roughly 43%.
                LightingColorFilter darken = new LightingColorFilter(filter, Color.rgb(0, 0, 0));
                view.getBackground().setColorFilter(darken);
            }
            // The drawable is redrawn so the filter change shows at once.
            view.getBackground().invalidateSelf();
        }

        /**
         * Builds layout for Quick Connect tiles.
         *
         * @param layout
         * @param tile
         */
        private void buildLayout(RelativeLayout layout, final Tile tile) {
            Resources resources = getResources();
            final MemberAppData memAppData = MemberAppData.getInstance();
            RelativeLayout.LayoutParams imgParams =
                    new RelativeLayout.LayoutParams((int) resources.getDimension(
                            R.dimen.quick_connect_provider_tile_size),
                            (int) resources.getDimension(R.dimen.quick_connect_provider_tile_size));

            // Center the image button horizontally in its parent.
            imgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            imgParams.setMargins(
                    (int) resources.getDimension(R.dimen.quick_connect_providers_margin_horizontal),
                    (int) resources.getDimension(R.dimen.quick_connect_providers_margin_vertical), 0, 0);

            // Create the new image button and set the id and layout parameters.
            ImageButton imgBtn = new ImageButton(getActivity());

            // Assign the same id to the button so it can be used to anchor the text below it.
            imgBtn.setId(1);
            // Id 1 repeats in every tile layout. BELOW rules resolve among siblings in the same
            // RelativeLayout, so each label anchors to its own button.
            imgBtn.setLayoutParams(imgParams);

            // Set the background image based on if there is a branding tile or not. If not, use
            // the default brand.
            if (tile == null) {
                imgBtn.setBackgroundResource(R.drawable.btn_quickconnect_default);
            }
            else if (tile.getImage() != null) {
                // A tile without an image keeps the ImageButton's default background.
                BitmapDrawable image = new BitmapDrawable(getResources(), tile.getImage());
                setImageButtonbackground(imgBtn, image);
            }

            // Set the image button click listener.
            imgBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Activity activity = getActivity();
                    // Drops clicks while a request is in flight or once the fragment is detached.
                    // The flag is cleared again in onResume and onQuickConnectNoProvidersFound.
                    if (activity != null && !isProcessing) {
                        isProcessing = true;

                        // The progress indicator stays up until one of the result callbacks
                        // destroys it.
                        CustomIndeterminate.initInstance(getActivity(), QuickConnectFragment.this);

                        // Get the fragment manager.
                        FragmentManager fm = getFragmentManager();

                        // Start a transaction.
                        FragmentTransaction ft = fm.beginTransaction();

                        // Find the QuickConnectResponderFragment fragment.
                        QuickConnectResponderFragment fragment =
                                (QuickConnectResponderFragment) fm
                                .findFragmentByTag(QUICK_CONNECT_RESPONDER_TAG);

                        int numOfTiles = 0;

                        if (memAppData.getBranding() != null) {
                            numOfTiles = memAppData.getBranding().getNumOfTiles();
                        }

                        // With no tiles the default button is the one clicked and tile is null, so
                        // empty provider type and display name are sent. The numOfTiles check
                        // keeps tile.getProviderType from being called then.
                        QuickConnectResponderFragment responder =
                                QuickConnectResponderFragment.newInstance(memAppData.getStateCode(),
                                        (numOfTiles == 0) ? "" : tile.getProviderType(),
                                        (tile == null) ? "" : tile.getDisplayName(), true);

                        // Each accepted click adds a new responder under the same tag; the
                        // isProcessing check allows one per round.
                        ft.add(responder, QUICK_CONNECT_RESPONDER_TAG);

                        ft.commit();
                    }
                }
            });

            // Set the touch listener to darken the tiles on touch.
            imgBtn.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        setColorFilter(v, Color.rgb(109, 109, 109));
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        setColorFilter(v, null);
                    }

                    // Returning false leaves the event unconsumed, so the click listener still
                    // fires.
                    return false;
                }
            });

            // Create the text view that displays the Doctor Type name. Use the dimens based on if
            // there is branding info or not
            RelativeLayout.LayoutParams txtParams = null;
            // With zero tiles, the default label wraps its content. Otherwise, including when
            // branding is null, the label is as wide as a tile and long names wrap within it.
            if (memAppData.getBranding() != null && memAppData.getBranding().getNumOfTiles() == 0) {
                txtParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            else {
                txtParams =
                        new RelativeLayout.LayoutParams((int) resources.getDimension(R.dimen.quick_connect_provider_tile_size),
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
            }

            // Make the text view be centered under its parent.
            txtParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // The text is placed immediately below the image button.
            txtParams.addRule(RelativeLayout.BELOW, imgBtn.getId());
            txtParams.setMargins(0,
                    (int) resources.getDimension(R.dimen.quick_connect_providers_text_margin_vertical),
                    0, 0);

            TextView imgBtnTxt = new TextView(getActivity());
            imgBtnTxt.setGravity(Gravity.CENTER_HORIZONTAL);
            imgBtnTxt.setLayoutParams(txtParams);
            imgBtnTxt.setTextAppearance(getActivity(),
                    R.style.TextAppearance_TaldaVo_MediumLarge);
            imgBtnTxt.setTypeface(null, Typeface.BOLD);

            // If there is no branding tile, display default text.
            if (tile == null) {
                imgBtnTxt.setText(R.string.quick_connect_default_provider_text);
            }
            else {

                // Use the display name of the tile
                imgBtnTxt.setText(tile.getDisplayName());
            }

            // Add both views to the layout.
            layout.addView(imgBtn);
            layout.addView(imgBtnTxt);
        }

        /**
         * Trigger application of the image to the tile.
         *
         * @param imgBtn
         * @param image
         */
        private void setImageButtonbackground(ImageButton imgBtn, BitmapDrawable image) {
            imgBtn.setBackgroundDrawable(image);
        }
    }

    @Override
    public void onQuickConnectNoProvidersFound(String provDisplayName) {
        LogUtil.d(LOG_TAG, "onQuickConnectNoProvidersFound called");

        // Removes the progress indicator and re-enables the tiles so another choice can be made.
        CustomIndeterminate.destroyInstance("quick connect - no providers");
        isProcessing = false;

        // No Provider was found, so tell the user in an alert dialog
        CustomAlertDialogBuilder dialog = CustomAlertDialogBuilder.createBuilder(this);
        // Not cancelable, so only the OK button closes the dialog.
        dialog.setMessage(R.string.quick_connect_no_providers_found)
                .setCancelable(false)
                .setPositiveButton(R.string.misc_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    @Override
    public void onQuickConnectConnectionUpdated(Provider provider) {
        LogUtil.d(LOG_TAG, "onQuickConnectConnectionUpdated called");

        this.provider = provider;

        MemberAppData memAppData = MemberAppData.getInstance();

        Member memInfo = memAppData.getMemberInfo();

        // Declare and initialize the fragment manager and transaction.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // if the caretalks dependent feature is supported and the dependents section is shown,
        // retrieve the existing dependents; otherwise get the review connection details
        if (VersionUtils.isFeatureSupported(VersionUtils.CARETALKS_DEPENEDENT_FEATURE)
                && memInfo.isShowDependentsSection()) {
            // The dependents path leads on to ChooseWhoActivity, and the other path to
            // BeforeYouBeginActivity. The progress indicator stays until that callback arrives.
            MemberDependentResponderFragment responder =
                    MemberDependentResponderFragment.newInstance();
            ft.add(responder, EXISITING_DEPENDENT_RESPONDER_TAG);
        }
        else {
            ReviewConnectionResponderFragment responder =
                    ReviewConnectionResponderFragment.newInstance(provider, null);
            ft.add(responder, "ReviewConnectionResponderFragment");
        }

        ft.commit();
    }

    @Override
    public void onExistingDependentsRetrieved(Dependents dependents) {
        LogUtil.d(LOG_TAG, "onExistingDependentsRetrieved called");

        CustomIndeterminate.destroyInstance("quick connect - dependents");
        Intent intent = new Intent(this, ChooseWhoActivity.class);
        // SINGLE_TOP reuses the target if it is already on top of the task instead of stacking a
        // second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // provider was stored in onQuickConnectConnectionUpdated, which runs before this callback.
        intent.putExtra("provider", provider);
        intent.putExtra("dependents", dependents);
        startActivity(intent);
    }

    /**
     * This method switches to BeforeYouBeginActivity after a Review Connection Detail object has
     * been successfully retrieved.
     */
    @Override
    public void onReviewConnectionUpdated(ReviewConnection reviewConnection) {
        LogUtil.d(LOG_TAG, "onReviewConnectionUpdated called");

        CustomIndeterminate.destroyInstance("quick connect -rcd");
        Intent intent = BeforeYouBeginActivity.makeIntent(this, provider, reviewConnection);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * This method does not need to perform any action.
     */
    @Override
    public void onAccountInfoRetrieved(Member memberInfo) {}

}
