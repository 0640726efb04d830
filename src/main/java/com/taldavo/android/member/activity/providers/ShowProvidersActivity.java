/*
 * Shows the provider list for the member's current state and, when the layout has a details frame,
 * a side pane with the chosen provider's details. Loading runs through headless responder
 * fragments: onCreate adds an account-info responder whose callback adds a providers responder,
 * whose result fills ProviderListFragment through updateProviders. A row click adds a
 * provider-info responder whose result either fills the details pane or opens
 * ShowProviderDetailActivity. The activity and list fragment share the provider field, the
 * showingDetails flag, the fragment tags and the static specialtyFilter, which each providers
 * request passes along. While details are shown, a Handler timer hides them again after a
 * branding-defined or default delay.
 */
package com.taldavo.android.member.activity.providers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.engagement.BeforeYouBeginActivity;
import com.taldavo.android.member.activity.engagement.ChooseWhoActivity;
import com.taldavo.android.member.activity.messages.NewMessageActivity;
import com.taldavo.android.member.amwell.R;
import com.taldavo.android.member.entities.Admittance;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.Specialty;
import com.taldavo.android.member.entities.engagement.SpeedPass;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.provider.reviewConnection.ReviewConnection;
import com.taldavo.android.member.entities.providers.MobileAvailability;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.providers.Providers;
import com.taldavo.android.member.entities.quickconnect.Branding;
import com.taldavo.android.member.fragment.CheckSpeedPassResponderFragment;
import com.taldavo.android.member.fragment.GetAccountInfoResponderFragment;
import com.taldavo.android.member.fragment.MemberDependentResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.fragment.MenuFragment;
import com.taldavo.android.member.fragment.ProviderInfoResponderFragment;
import com.taldavo.android.member.fragment.ProvidersResponderFragment;
import com.taldavo.android.member.fragment.ReviewConnectionResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilder;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

/**
 * Activity showing the providers menu
 */
public class ShowProvidersActivity extends BaseApplicationFragmentActivity implements ProvidersResponderFragment.OnProvidersUpdatedListener,
        ProviderInfoResponderFragment.OnProviderInfoUpdatedListener, OnProviderInfoButtonClickedListener,
        MemberDependentResponderFragment.OnExistingDependentListener,
        ReviewConnectionResponderFragment.OnReviewConnectionUpdatedListener,
        GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener, CheckSpeedPassResponderFragment.OnCheckSpeedPassListener {

    /**
     * Tags under which the headless responders are added; each request first removes the fragment
     * found under its tag, so at most one responder per tag is live and findFragmentByTag returns
     * the newest.
     */
    static final String PROVIDERS_RESPONDER_TAG = "ProvidersResponder";
    static final String PROVIDER_INFO_RESPONDER_TAG = "ProviderInfoResponder";
    static final String EXISITING_DEPENDENT_RESPONDER_TAG = "ExistingDependentResponderFragment";
    static final String ACCOUNT_INFO_RESPONDER_TAG = "accountInfoResponder";
    
    /**
     * Static, so the chosen specialty outlives this activity instance and is read by the
     * activity's own providers requests as well as set by the list fragment's spinner listener;
     * null means no filter.
     */
    static Specialty specialtyFilter; 
    
    protected static final String LOG_TAG = ShowProvidersActivity.class.getName();
    
    /**
     * Page size for providers requests; loadMoreProviders grows the request by this amount per Get
     * More click.
     */
    static final Integer PROVIDERS_MAX_COUNT = 15;
    
    /**
     * Fallback delay in milliseconds before the details pane is hidden, used when branding gives
     * no positive timeout.
     */
    static final Integer DEFAULT_PROVIDER_TIMEOUT = 10000;

    /*
     * Instance fields
     */
    Provider provider;
    /**
     * Last provider details delivered by the info responder; provider, set in showDetails, is the
     * entry the later callbacks start activities for.
     */
    ProviderInfo providerInfo;
    
    /**
     * State code the shown list was loaded for; onResumeFragments compares it with the current one
     * to decide whether the list must be reloaded.
     */
    String state;

    /**
     * True from a row selection until showNoDetails or clearDetails runs; it gates the back key
     * and the details timeout.
     */
    boolean showingDetails = false;
    
    /**
     * Replaced on each restart of the timeout; the previous one has its pending callback removed
     * first.
     */
    Handler timeoutHandler;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The title shows the member's state code, and that code is kept in state for the change
        // check in onResumeFragments.
        super.onCreate(savedInstanceState);
        
        LogUtil.d(LOG_TAG, "on create called");

        // This activity should require reauthentication
        isReauthenticationRequired = true;
        
        // The action bar can be absent, so it is checked before hiding the home icon.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        // Set the title with the current state
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final String accountKey = memberAppData.getAccountKey();
        state = memberAppData.getStateCode();
        final String titleText = getString(R.string.home_titleWithState, memberAppData.getStateCode());
        setTitle(titleText);
        setContentView(R.layout.show_providers_list);

        // Only on first creation: on recreation the FragmentManager restores the earlier fragments
        // itself, and adding them again would duplicate the responders.
        if (savedInstanceState == null) {
            // Add the menu fragment and the responders for account info and member updates
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            final MenuFragment menu = new MenuFragment();
            ft.add(menu, "MenuFragment");

            // The list fragment comes from the layout; its adapter is set in its onActivityCreated
            // and may not exist yet here, hence the null check below.
            final ProviderListFragment listFragment = (ProviderListFragment)fm.findFragmentById(R.id.providers);
            final ProvidersArrayAdapter providersArrayAdapter = (ProvidersArrayAdapter)listFragment.getListAdapter();

            if (providersArrayAdapter != null) {
                providersArrayAdapter.clear();
            }

            // No providers responder is added here; the list load starts when this responder calls
            // back onAccountInfoRetrieved.
            final GetAccountInfoResponderFragment accountInfoResponder = GetAccountInfoResponderFragment.newInstance(accountKey);
            ft.add(accountInfoResponder, ACCOUNT_INFO_RESPONDER_TAG);
            
            final MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = 
                    new MemberUpdatesPollingResponderFragment();
            ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");

            ft.commit();
        }
    }

    @Override
    protected void onResumeFragments() {
        // Runs on each return to the foreground, after fragments are resumed, so the list fragment
        // and its adapter can be looked up.
        super.onResumeFragments();

    	LogUtil.d(LOG_TAG, "on resume fragments called");
    	
        // Start timeout handler 
    	handleProviderListTimeout();
        
    	final MemberAppData memberAppData = MemberAppData.getInstance();
        final String stateCode = memberAppData.getStateCode();

    	// Handle case of state change 
        if (stateCode != null && !stateCode.equals(state)) {

            state = memberAppData.getStateCode();
            final String titleText = getString(R.string.home_titleWithState, state);
            setTitle(titleText);


            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final ProviderListFragment listFragment = (ProviderListFragment)fm.findFragmentById(R.id.providers);
            final ProvidersArrayAdapter providersArrayAdapter = (ProvidersArrayAdapter)listFragment.getListAdapter();

            // Clear current list
            if (providersArrayAdapter != null) {
                providersArrayAdapter.clear();
            }

            // Remove provider details if present
            final Fragment providerInfoFragment = fm.findFragmentById(R.id.provider_details);
            if (providerInfoFragment != null) {
                ft.remove(providerInfoFragment);
            }
            
            // Resets the flag, clears the selection and swaps the details frame for the
            // placeholder, so the stale provider does not stay on screen.
            showNoDetails();

            // Request new list for state
            final Fragment oldResponder = fm.findFragmentByTag(PROVIDERS_RESPONDER_TAG);
            if (oldResponder != null) {
                ft.remove(oldResponder);
            }
            // Starts at offset 0 with the page size and the current specialty filter; the result
            // arrives in onProvidersUpdated.
            final ProvidersResponderFragment responder =
                    ProvidersResponderFragment.newInstance(memberAppData.getStateCode(), 0, PROVIDERS_MAX_COUNT, specialtyFilter);
            ft.add(responder, PROVIDERS_RESPONDER_TAG);

            ft.commit();

        }
        // Handle other cases (Provider Menu resumed)
        else {
        	// Same state: only redraw the rows so their selection backgrounds match
        	// currentCheckPosition.
        	final FragmentManager fm = getSupportFragmentManager();
        	final ProviderListFragment listFragment = (ProviderListFragment)fm.findFragmentById(R.id.providers);
        	
        	// ListFragment may not have been created yet
        	if (listFragment != null) {
                final ProvidersArrayAdapter providersArrayAdapter = (ProvidersArrayAdapter)listFragment.getListAdapter();
        
	            if (providersArrayAdapter != null) {
	                providersArrayAdapter.notifyDataSetChanged();
	            }
        	}
        }

        // Lets the menu be rebuilt, as the refresh item depends on the list fragment's state.
        supportInvalidateOptionsMenu();
    }
    
    @Override
    protected void onPause() {
    	// Clear any timeout handlers when going onPause
    	if (timeoutHandler != null) {
    		LogUtil.d(LOG_TAG, "Removing callback from handler");
    		timeoutHandler.removeCallbacks(providerListRunnable);
    	}
    	
    	super.onPause();
    }
    
    @Override
    public void onBackPressed(){
    	// Override back button to close provider details if shown
    	LogUtil.d(LOG_TAG, "onBackPressed Called");
    	
    	// The first back press only closes the details; the next one leaves the activity.
    	if (showingDetails) {
    		showNoDetails();
    	}
    	else {
    		super.onBackPressed();
    	}
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Callback from the providers responder; the list fragment does all the work of filling rows
     * and restoring selection.
     */
    @Override
    public void onProvidersUpdated(final Providers providers) {
        final ProviderListFragment listFragment =
                (ProviderListFragment)getSupportFragmentManager().findFragmentById(R.id.providers);

        listFragment.updateProviders(providers);
    }

    /**
     * Called from a row click or from updateProviders restoring a selection. It stores the chosen
     * provider for the later callbacks and replaces the info responder; its result arrives in
     * onProviderInfoUpdated. The flag is set before the Get More check.
     */
    public void showDetails(final ListView listView, final int index) {
    	
        LogUtil.d(LOG_TAG, "Show details index=" + index);
        
        showingDetails = true;

        provider = (Provider)listView.getItemAtPosition(index);

        final String moreDataId = getResources().getString(R.string.home_loadMore);

        // Do nothing if user clicks on the "Get More" option in the menu
        if (!provider.getId().getEncryptedId().equals(moreDataId)) {

    		final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            ProviderInfoResponderFragment responder =
                (ProviderInfoResponderFragment)fm.findFragmentByTag(PROVIDER_INFO_RESPONDER_TAG);
            if (responder != null) {
                ft.remove(responder);
            }
            responder = ProviderInfoResponderFragment.newInstance(provider, false, null, true);
            ft.add(responder, PROVIDER_INFO_RESPONDER_TAG);
            // Committed allowing state loss because updateProviders can call this from an
            // asynchronous result after state was saved; such a commit may be dropped if the
            // activity is recreated.
            ft.commitAllowingStateLoss();


        }
    }

    /**
     * Clears the flag in every layout, but only in dual-pane mode is there a selection highlight
     * and an embedded details fragment to remove; it does not touch the placeholder views, which
     * showNoDetails handles.
     */
    public void clearDetails() {

    	LogUtil.d(LOG_TAG, "Clearing details");
    	showingDetails = false;
    	
        final FragmentManager fm = getSupportFragmentManager();
        final ProviderListFragment listFragment = (ProviderListFragment)fm.findFragmentById(R.id.providers);

        if (listFragment.dualPane) {
            listFragment.clearSelection();

            final Fragment providerInfoFragment = fm.findFragmentById(R.id.provider_details);
            final FragmentTransaction ft = fm.beginTransaction();

            if (providerInfoFragment != null) {
                ft.remove(providerInfoFragment);
            }

            ft.commitAllowingStateLoss();
        }
    }
    
    /**
     * Both views are looked up with null checks because the single-pane layout has neither frame.
     */
    public void showNoDetails() {
    	LogUtil.d(LOG_TAG, "Show no details");
    	showingDetails = false;
    	
    	clearDetails();

        View providerInfoFrame = findViewById(R.id.provider_details);
        if (providerInfoFrame != null) {
        	providerInfoFrame.setVisibility(View.GONE);
        }
        
        View  view = findViewById(R.id.no_provider_details);
        if (view != null) {
        	view.setVisibility(View.VISIBLE);
        }
    }

    
    /**
     * Posted by handleProviderListTimeout and removed by identity in onPause and on restart; when
     * it runs it hides the details as if the user had closed them.
     */
    private final Runnable providerListRunnable = new Runnable() {
        @Override
        public void run() {
        	LogUtil.d(LOG_TAG, "Provider List Timeout has been reached: Clearing Details");
        	showNoDetails();
        }
    };
    
    /**
     * Does nothing unless details are showing. Branding gives the delay in seconds, so 30 becomes
     * 30000 ms; a missing branding or a value of 0 or less falls back to 10000 ms. The new Handler
     * is bound to the thread calling this, here the UI thread.
     */
    public void handleProviderListTimeout() {

    	if (showingDetails) {
    		if (timeoutHandler != null) {
    			LogUtil.d(LOG_TAG, "Removing callback from handler");
    			timeoutHandler.removeCallbacks(providerListRunnable);
    		}

    		timeoutHandler = new Handler();
    		final MemberAppData memAppData = MemberAppData.getInstance();
    		final Branding branding = memAppData.getBranding();
    		// Branding timeout is in seconds
    		if (branding != null && branding.getProvidersListTimeout() > 0) {
    			timeoutHandler.postDelayed(providerListRunnable, (branding.getProvidersListTimeout() * 1000));
			} else {
				timeoutHandler.postDelayed(providerListRunnable, DEFAULT_PROVIDER_TIMEOUT);
			}
    	}

    }
    
    /**
     * Callback from the info responder started in showDetails. In dual-pane mode the details
     * fragment is embedded and the timeout restarted; otherwise a separate detail activity is
     * opened.
     */
    @Override
    public void onProviderInfoUpdated(final ProviderInfo providerInfo) {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final ProviderListFragment listFragment = (ProviderListFragment)fm.findFragmentById(R.id.providers);

        this.providerInfo = providerInfo;

		// In dual-pane mode the details frame exists by definition, since dualPane is set from its
		// presence, so it is shown without a null check; the placeholder is still checked.
		if (listFragment.dualPane) {
			handleProviderListTimeout();

			View noDetailsView = findViewById(R.id.no_provider_details);
			if (noDetailsView != null) {
				noDetailsView.setVisibility(View.GONE);
			}
			findViewById(R.id.provider_details).setVisibility(View.VISIBLE);
			
			ShowProviderDetailActivity.ProviderInfoFragment details = (ShowProviderDetailActivity.ProviderInfoFragment) fm
					.findFragmentById(R.id.provider_details);

			// The fragment is only replaced when none is shown or it shows another row, so a
			// repeated result for the same row keeps the current pane.
			if (details == null
					|| details.getShownIndex() != listFragment.currentCheckPosition) {
				details = ShowProviderDetailActivity.ProviderInfoFragment.newInstance(
						listFragment.currentCheckPosition, null, provider,
						providerInfo, false, false, null, false, this);

				ft.replace(R.id.provider_details, details);

				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

				ft.commitAllowingStateLoss();
			}
		} else {
			// The detail activity receives the row index, the details and the provider as extras.
			Intent intent = new Intent();
			intent.setClass(this, ShowProviderDetailActivity.class);

			intent.putExtra("index", listFragment.currentCheckPosition);
			intent.putExtra("providerInfo", providerInfo);
			intent.putExtra("provider", provider);

			startActivity(intent);
			// Reset so that no row keeps the selected background when the list is shown again.
			listFragment.currentCheckPosition = -1;
		}
    }

    /**
     * Callback from a review-connection responder; the fragment is removed once its result is in,
     * then the admittance decides between an error dialog and starting the visit flow.
     */
    @Override
    public void onReviewConnectionUpdated(final ReviewConnection reviewConnection) {

        final FragmentManager fm = getSupportFragmentManager();
        final Fragment responder = fm.findFragmentByTag("ReviewConnectionResponderFragment");
        if (responder != null) {
            final FragmentTransaction ft = fm.beginTransaction();
            ft.remove(responder);
            ft.commit();
        }

        // Block reasons are tested before the warning, so a blocked admittance that also carries
        // poolConstrained shows the block message; constant-first equals lets a null reason or
        // warning fall through.
        final Admittance admittance = reviewConnection.getAdmittance();
        
        // If provider is blocked due to no relationship, show error 
        if (admittance != null && "noRelationship".equals(admittance.getBlockReason())) {
            final CustomAlertDialogBuilder builder = CustomAlertDialogBuilder.createBuilder(this);
            builder.setMessage(getString(R.string.providerDetails_block_noRelationship))
                    .setCancelable(true)
                    .setPositiveButton(R.string.misc_ok, new DialogInterface.OnClickListener() {
                        // do nothing
                        public void onClick(final DialogInterface dialog, final int which) {}
                    });
            builder.show();
        }
        // If provider is blocked due to other reason, show generic error 
        else if (admittance != null && "other".equals(admittance.getBlockReason())) {
            final CustomAlertDialogBuilder builder = CustomAlertDialogBuilder.createBuilder(this);
            builder.setMessage(getString(R.string.providerDetails_block_other))
                    .setCancelable(true)
                    .setPositiveButton(R.string.misc_ok, new DialogInterface.OnClickListener() {
                        // do nothing
                        public void onClick(final DialogInterface dialog, final int which) {}
                    });
            builder.show();
        }
        // If pool was constrained, show generic error 
        else if (admittance != null && "poolConstrained".equals(admittance.getWarning())) {
            final CustomAlertDialogBuilder builder = CustomAlertDialogBuilder.createBuilder(this);
            builder.setMessage(getString(R.string.providerDetails_block_other))
                    .setCancelable(true)
                    .setPositiveButton(R.string.misc_ok, new DialogInterface.OnClickListener() {
                        // do nothing
                        public void onClick(final DialogInterface dialog, final int which) {}
                    });
            builder.show();
        }
        // Otherwise take user to the Before You Begin screen
        else {
            // A null admittance also reaches here. SINGLE_TOP reuses the target activity if it is
            // already on top of the stack instead of creating another instance.
            final Intent intent = BeforeYouBeginActivity.makeIntent(this, provider, reviewConnection);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * Passes the provider stored by showDetails and the retrieved dependents on to the screen
     * where the member picks who the visit is for.
     */
    @Override
    public void onExistingDependentsRetrieved(final Dependents dependents) {
        LogUtil.d(LOG_TAG, "onExistingDependentsRetrieved called");

        final Intent intent = new Intent(this, ChooseWhoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("provider", provider);
        intent.putExtra("dependents", dependents);
        startActivity(intent);
    }
    
    /* (non-Javadoc)
     * @see com.taldavo.android.member.fragment.GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener#onAccountInfoRetrieved(
     * com.taldavo.android.member.entities.member.Member)
     */
    @Override
    public void onAccountInfoRetrieved(Member memberInfo) {
        // Retrieve providers within state on reset
        final MemberAppData memberAppData = MemberAppData.getInstance();
        // Re-reads the state code and title, since a refresh can follow a change of account data.
        // This callback starts each list load: after onCreate's responder and after each
        // refreshProviders, which re-adds the account-info responder.
        state = memberAppData.getStateCode();
        final String titleText = getString(R.string.home_titleWithState, memberAppData.getStateCode());
        setTitle(titleText);

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        Fragment oldResponder = fm.findFragmentByTag(PROVIDERS_RESPONDER_TAG);
        if (oldResponder != null) {
            ft.remove(oldResponder);
        }

        // Always a first page from offset 0, replacing any earlier providers responder; its result
        // arrives in onProvidersUpdated.
        final ProvidersResponderFragment responder = 
                ProvidersResponderFragment.newInstance(memberAppData.getStateCode(), 0, PROVIDERS_MAX_COUNT, specialtyFilter);
        ft.add(responder, PROVIDERS_RESPONDER_TAG);

        ft.commitAllowingStateLoss();
    }
    
    @Override
    public void onMessageClicked(final Provider provider, final ProviderInfo providerInfo) {
        // The extra dualPane is true, as this callback comes from the embedded details pane.
        final Intent intent = new Intent(this, NewMessageActivity.class);
        intent.putExtra("provider", provider);
        intent.putExtra("providerInfo", providerInfo);
        intent.putExtra("dualPane", true);
        startActivity(intent);
    }

    /**
     * The visit has been started from the details pane; the provider list stays as it is.
     */
    @Override
    public void onTalkNowClicked() {
    }

    /**
     * The Speed Pass check of the details pane's Talk now: handed on to the details fragment.
     */
    @Override
    public void onSpeedPassEligibilityResponse(final SpeedPass speedPass) {
        final ShowProviderDetailActivity.ProviderInfoFragment details = (ShowProviderDetailActivity.ProviderInfoFragment) getSupportFragmentManager()
                .findFragmentById(R.id.provider_details);
        // In single-pane mode no details fragment is embedded here, so the result is dropped.
        if (details != null) {
            details.onSpeedPassEligibilityResponse(speedPass);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(final android.view.MenuItem item) {
        final boolean result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * The provider list with a specialty spinner, a refresh menu item and a trailing Get More row.
     * It triggers loads, keeps the selected row across reloads and rotation, and in dual-pane mode
     * asks the activity to show or hide details.
     */
    public static class ProviderListFragment extends SherlockListFragment {
        protected static final String TAG = "ProviderListFragment";

        /** Activity reference */
        ShowProvidersActivity activity;
        /**
         * Gate for refreshProviders: false until the first list arrives, set false when a load
         * starts and true again in updateProviders, so a second refresh while one is outstanding
         * is ignored unless the list is empty.
         */
        boolean refreshEnabled;
        /**
         * Set in onActivityCreated from whether the activity's layout has the details frame.
         */
        boolean dualPane;

        /**
         * Adapter index of the selected provider row, -1 for none; saved under curChoice.
         */
        int currentCheckPosition = -1;
        /**
         * Index of the last clicked Get More row, read by the adapter when drawing rows.
         */
        int moreSelectedPosition = -1;

        /** Refresh menu item */
        MenuItem refreshMenuItem;

        /**
         * Constructor
         */
        public ProviderListFragment() {
            super();
            // Refresh stays disabled until updateProviders has filled the list.
            refreshEnabled = false;
        }

        /**
         * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
         */
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Required for onCreateOptionsMenu below to be called and the refresh item to appear.
            setHasOptionsMenu(true);
        }

        /*
         * (non-Javadoc)
         * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
         */
        @Override
        public void onAttach(final Activity activity) {
            super.onAttach(activity);
            // The cast fixes this fragment to ShowProvidersActivity as host; other hosts fail
            // here.
            this.activity = (ShowProvidersActivity)activity;
        }
        
        /**
         * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
         */
        @Override
        public void onActivityCreated(final Bundle savedInstanceState) {
            // A new empty adapter is set on each activity creation; rows only appear once
            // updateProviders runs.
            super.onActivityCreated(savedInstanceState);
            // Set up the providers adapter
            final ProvidersArrayAdapter adapater =
                    new ProvidersArrayAdapter(getActivity(), R.layout.providers_menu_item, R.id.providers_menu_item_provider_name);

            setListAdapter(adapater);

            // Check to see if we have a frame in which to embed the details
            // fragment directly in the containing UI.
            final View providerInfoFrame = getActivity().findViewById(R.id.provider_details);
            // Dual-pane mode is chosen purely by the layout: a details frame present means details
            // are embedded.
            dualPane = providerInfoFrame != null;
            
            // A missing curChoice key gives 0; updateProviders later resets positions beyond the
            // row count to -1.
            if (savedInstanceState != null) {
                // Restore last state for checked position.
                currentCheckPosition = savedInstanceState.getInt("curChoice", 0);
            }
            // Single choice mode; the visible highlight itself comes from currentCheckPosition in
            // the adapter's getView.
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);


        }
        

        
        /**
         * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
         */
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

            final View v = inflater.inflate(R.layout.providers, container, false);
            return v;
        }
        

        
      
        @Override
        public void onSaveInstanceState(final Bundle outState) {
            super.onSaveInstanceState(outState);
            // Restored in onActivityCreated so the same row is reselected after rotation.
            outState.putInt("curChoice", currentCheckPosition);
        }
        
        /*
         * (non-Javadoc)
         * @see com.actionbarsherlock.app.SherlockListFragment#onCreateOptionsMenu(com.actionbarsherlock.view.Menu,
         * com.actionbarsherlock.view.MenuInflater)
         */
        @Override
        public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
            inflater.inflate(R.menu.providers_menu, menu);
        }
        
        /**
         * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
         */
        @Override
        public void onListItemClick(final ListView listView, final View view, final int position, final long id) {
            // Both kinds of rows are Provider objects; the Get More row is told apart by its
            // encrypted id.
            final Provider provider = (Provider)listView.getItemAtPosition(position);

            final String moreDataId = getResources().getString(R.string.home_loadMore);

            // Load more Providers if the user clicks on the "Get More" option in the menu
            if (provider.getId().getEncryptedId().equals(moreDataId)) {
                moreSelectedPosition = position;
                loadMoreProviders();
            }
            else {
                currentCheckPosition = position;
                activity.showDetails(listView, position);
            }

            // Redraws every row so getView applies the new selection background.
            getListView().invalidateViews();
        }

        /**
         * @param providers
         */
        public void updateProviders(final Providers providers) {
            // Replaces the adapter contents with this result, so a load-more response, which
            // starts at offset 0, rebuilds the whole list rather than appending.
            final ProvidersArrayAdapter providersArrayAdapter = (ProvidersArrayAdapter)getListAdapter();
            providersArrayAdapter.clear();
            for (final Provider provider : providers.getProviders()) {
                providersArrayAdapter.add(provider);
            }
            // Display menu
            getView().findViewById(R.id.providers_view).setVisibility(View.VISIBLE);

            // Populate Specialty Drop-down
            final MemberAppData memberAppData = MemberAppData.getInstance();
            final InstallationConfiguration installation = memberAppData.getInstallationConfiguration();

            final Spinner spinner = (Spinner)getView().findViewById(R.id.providers_view_filter);
            
            // The spinner adapter is built once; later results leave it and its current selection
            // alone. Its first entry is a Specialty with only the All title, which the listener
            // maps to a null filter.
            if (spinner.getAdapter() == null) {
                final ArrayAdapter<Specialty> adapter = 
                        new ArrayAdapter<Specialty>(getActivity(), R.layout.provider_filter_spinner);
                adapter.setDropDownViewResource(R.layout.provider_filter_dropdown);
                
                // Add filter menu item
                final Specialty allSpecialty = new Specialty();
                allSpecialty.setTitle(getString(R.string.home_filter_all));
                adapter.add(allSpecialty);
                
                if (installation != null && installation.getProviderTypes() != null) {
                    for (final Specialty specialty:installation.getProviderTypes()) {
                        adapter.add(specialty);
                    }
                }
                spinner.setAdapter(adapter);
                // The listener is attached after the adapter is set; when the spinner reports its
                // initial All selection, old and new filters are both null and no reload happens.
                spinner.setOnItemSelectedListener(new SpecialtySelectedListener());
            }

            // Display appropriate menu item
            if (providers.getTotalProviderCount() == 0) {
                // Provide message if no providers are currently available
                final View emptyView = getView().findViewById(R.id.providers_empty);
                emptyView.setVisibility(View.VISIBLE);
                currentCheckPosition = -1;
            }
            else {
                final View emptyView = getView().findViewById(R.id.providers_empty);
                emptyView.setVisibility(View.GONE);

                // Example: a total of 40 with 15 rows received gives 15 less than 40, so a Get
                // More row is appended and the adapter holds 16 rows.
                if (providers.getTotalProviderCount() > providersArrayAdapter.getCount()) {
                    // Add a "Get More" item if more providers are available
                    final Provider getMoreProvider = new Provider();
                    final Identity getMoreId = new Identity();
                    getMoreId.setEncryptedId(getString(R.string.home_loadMore));
                    getMoreProvider.setId(getMoreId);
                    providersArrayAdapter.add(getMoreProvider);
                }
            }

            // A restored position at or beyond the adapter's row count is reset to -1 so that no
            // missing row is requested.
            if (currentCheckPosition >= providersArrayAdapter.getCount()) {
                currentCheckPosition = -1;
            }
            
            // Loading is finished, so refresh is allowed again and the menu is rebuilt below.
            refreshEnabled = true;
            
            // Finish Refresh
            if (activity != null) {
                activity.supportInvalidateOptionsMenu();
                // In dual-pane mode a valid restored selection reopens its details, otherwise the
                // placeholder is shown; single-pane mode leaves details to the click path.
                if (dualPane) {
                    if (currentCheckPosition >= 0) {
                        activity.showDetails(getListView(), currentCheckPosition);
                    }
                    else {
                        activity.showNoDetails();
                    }
                }
            }
        }

        /*
         * (non-Javadoc)
         * @see com.actionbarsherlock.app.SherlockListFragment#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
         */
        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
            // Only the refresh item is consumed here; anything else goes to the default handling.
            boolean result;
            
            if (item.getItemId() == R.id.providers_refresh) {
                refreshProviders();
                result = true;
            } else {
                result = super.onOptionsItemSelected(item);
            }

            return result;
        }

        /**
         * Called by the activity's clearDetails; notifying the adapter redraws the rows without
         * the selected background.
         */
        public void clearSelection() {
            currentCheckPosition = -1;
            final ProvidersArrayAdapter providersArrayAdapter =
                    (ProvidersArrayAdapter)getListAdapter();
            providersArrayAdapter.notifyDataSetChanged();

        }
        
        /**
         * Starts a full reload: clears selection, details and rows, then re-adds the account-info
         * responder whose callback, onAccountInfoRetrieved, requests the first page with the
         * current filter.
         */
        private void refreshProviders() {
            
            final ProvidersArrayAdapter providersArrayAdapter =
                    (ProvidersArrayAdapter)getListAdapter();
            
            // Refresh when the list is empty or refreshing is enabled
            if (providersArrayAdapter.getCount() <= 0 || refreshEnabled) {

                currentCheckPosition = -1;
                // Disabled here and re-enabled when updateProviders receives the new list.
                refreshEnabled = false;
                // Start Refresh
                if (activity != null) {
                    if (dualPane) {
                        activity.clearDetails();
                    }
                    activity.supportInvalidateOptionsMenu();
                }
                // If we don't clear the adapter, and there was a previous
                // count, we'll continue to see the old count of providers
                providersArrayAdapter.clear();
                final MemberAppData memAppData = MemberAppData.getInstance();
                final String accountKey = memAppData.getAccountKey();

                // Destroy current members responder
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                
                // Clear any contents of the provider info responder fragment
                Fragment providerInforesponder =
                        fm.findFragmentByTag(PROVIDER_INFO_RESPONDER_TAG);
                if (providerInforesponder != null) {
                    ft.remove(providerInforesponder);
                }
                
                Fragment responder =
                    fm.findFragmentByTag(ACCOUNT_INFO_RESPONDER_TAG);
                if (responder != null) {
                    ft.remove(responder);
                }

                // Create account Info responder that will launch Provider Responder on completion
                responder = GetAccountInfoResponderFragment.newInstance(accountKey);
                ft.add(responder, ACCOUNT_INFO_RESPONDER_TAG);
                ft.commitAllowingStateLoss();
            }
        }

        /**
         * Asks for a larger first page instead of the next page alone, so the list is refetched
         * from offset 0 and updateProviders replaces all rows.
         */
        private void loadMoreProviders() {
            // Prevent refresh on return to menu
            refreshEnabled = false;

            // Start Refresh
            if (activity != null) {
                activity.supportInvalidateOptionsMenu();
            }

            final ProvidersArrayAdapter providersArrayAdapter = (ProvidersArrayAdapter)getListAdapter();
            final FragmentManager fm = getFragmentManager();
            final MemberAppData memberAppData = MemberAppData.getInstance();
            final FragmentTransaction ft = fm.beginTransaction();

            Fragment oldResponder = fm.findFragmentByTag(PROVIDERS_RESPONDER_TAG);
            if (oldResponder != null) {
                ft.remove(oldResponder);
            }

            // Increment count if we've already gotten more.
            final int lastResult = providersArrayAdapter.getCount() - 1 + PROVIDERS_MAX_COUNT;

            // Request new provider set
            final ProvidersResponderFragment responder =
                    ProvidersResponderFragment.newInstance(memberAppData.getStateCode(), 0, lastResult, specialtyFilter);
            ft.add(responder, PROVIDERS_RESPONDER_TAG);

            ft.commit();
        }
        
        /**
         * Writes the spinner choice into the activity's static filter and reloads only when a
         * filter was or becomes set.
         */
        public class SpecialtySelectedListener implements AdapterView.OnItemSelectedListener {
            
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
                final Specialty oldSpecialtyFilter = ShowProvidersActivity.specialtyFilter;
                // The All entry is recognised by its title and stored as null.
                ShowProvidersActivity.specialtyFilter = (Specialty)parent.getItemAtPosition(pos);
                final String allFilter = getString(R.string.home_filter_all);
                
                if (allFilter.equals(ShowProvidersActivity.specialtyFilter.getTitle())) {
                    ShowProvidersActivity.specialtyFilter = null;
                }
                // Example: All to All, as on the spinner's initial selection, leaves both null and
                // reloads nothing; a specialty to All has a non-null old value and reloads without
                // a filter. Reselecting the same specialty also reloads.
                if (oldSpecialtyFilter != null || ShowProvidersActivity.specialtyFilter != null) {
                    
                    // If we've changed filters - start from scratch
                    currentCheckPosition = -1;
                    // Subject to the refreshEnabled gate, so a change made while a load is
                    // outstanding only updates the stored filter.
                    refreshProviders();
                }
            }
            
            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                final Specialty oldSpecialtyFilter = ShowProvidersActivity.specialtyFilter;
                ShowProvidersActivity.specialtyFilter = null;
                
                // Only a previously set filter triggers a reload once it is cleared.
                if (oldSpecialtyFilter != null) {
                    // If we've changed filters - start from scratch
                    currentCheckPosition = -1;
                    refreshProviders();
                }
            }
        }
    }

    public void resetMenu() {
        // Empty
    }
    
    /**
     * Renders both provider rows and the Get More sentinel row; the private constructor keeps
     * creation within ShowProvidersActivity, which builds it with the list fragment's activity as
     * context.
     */
    public static class ProvidersArrayAdapter extends ArrayAdapter<Provider> {
        private ProvidersArrayAdapter(final Context ctx, final int menu_layout_id, final int menu_item_id) {
            super(ctx, menu_layout_id, menu_item_id);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            // Retrieve the list item view
            final View result = super.getView(position, convertView, parent);
            // super.getView puts the item's toString into the name view; the lines below overwrite
            // it.
            final TextView textView1 = (TextView)result.findViewById(R.id.providers_menu_item_provider_name);
            final TextView textView2 = (TextView)result.findViewById(R.id.providers_menu_item_provider_type);
            
            final ImageView imageView1 = (ImageView)result.findViewById(R.id.providers_menu_item_provider_image);
            final TextView textView3 = (TextView)result.findViewById(R.id.providers_menu_item_provider_availability);
            final ImageView imageView2 = (ImageView)result.findViewById(R.id.providers_menu_item_provider_availability_icon);
            final Provider provider = this.getItem(position);

            final String getMoreId = result.getResources().getString(R.string.home_loadMore);
            // Rows are recycled through convertView, so each field is reset in each branch; this
            // line restores the photo that a recycled Get More row had hidden.
            imageView1.setVisibility(View.VISIBLE);
            
            // The sentinel row shows only the load-more label in the type view, with image, name
            // and availability hidden.
            if (getMoreId.equals(provider.getId().getEncryptedId())) {
                imageView1.setVisibility(View.INVISIBLE); 
                textView1.setText("");
                textView2.setText(R.string.home_loadMore);
                textView3.setVisibility(View.INVISIBLE);
                imageView2.setVisibility(View.GONE);
            }
            else {
            	
                final String providerName = provider.getFirstName() + " " + provider.getLastName();
                final String providerType = provider.getSpecialty().getTitle();
                final MobileAvailability availability = provider.getMobileAvailability();
                            
                // Set the text on the TextView
                textView1.setText(providerName);
                textView2.setText(providerType);
                
                Utils.getImage(imageView1,provider.getProviderImage(),R.drawable.img_provider_photo_placeholder);
    
                // The context cast holds because the adapter is created with ShowProvidersActivity
                // as context; the list fragment supplies the selection indexes.
                final ProviderListFragment listFragment =
                        (ProviderListFragment)((ShowProvidersActivity)getContext()).getSupportFragmentManager().findFragmentById(R.id.providers);

                // If this menu item was previously the selected "Get More" item, reset the background
                if (listFragment.moreSelectedPosition == position) {
                    result.setBackgroundResource(R.drawable.bg_provider_unselected);
                }

                // The selected background goes only to currentCheckPosition; every other row gets
                // the unselected one, which also resets recycled rows.
                if (listFragment.currentCheckPosition == position) {
                    result.setBackgroundResource(R.drawable.bg_provider_selected);
                }
                else {
                    result.setBackgroundResource(R.drawable.bg_provider_unselected);
                }
                
                // Availability picks label, colour and icon: web available and phone available
                // share the available label with different colours and icons, busy and on-call
                // share the seeing-patient icon, and any other value, including null, hides both.
                if (MobileAvailability.WEB_AVAILABLE.equals(availability)) {
    
                    textView3.setText(R.string.home_provider_available);
                    textView3.setTextColor(result.getResources().getColor(R.color.provider_available));
                    textView3.setVisibility(View.VISIBLE);
                    imageView2.setImageResource(R.drawable.img_provider_availability_icon_video);
                    imageView2.setVisibility(View.VISIBLE);
                }
                else
                    if (MobileAvailability.WEB_BUSY.equals(availability)) {
    
                        textView3.setText(R.string.home_provider_busy);
                        textView3.setTextColor(result.getResources().getColor(R.color.provider_busy));
                        textView3.setVisibility(View.VISIBLE);
                        imageView2.setImageResource(R.drawable.img_provider_availability_icon_seeing_patient);
                        imageView2.setVisibility(View.VISIBLE);
                    }
                    else
                        if (MobileAvailability.PHONE_AVAILABLE.equals(availability)) {
    
                            textView3.setText(R.string.home_provider_available);
                            textView3.setTextColor(result.getResources().getColor(R.color.provider_phone_available));
                            textView3.setVisibility(View.VISIBLE);
                            imageView2.setImageResource(R.drawable.img_provider_availability_icon_phone);
                            imageView2.setVisibility(View.VISIBLE);
                        }
                        else
                            if (MobileAvailability.ON_CALL.equals(availability)) {
                                textView3.setText(R.string.home_provider_waiting_room);
                                textView3.setTextColor(result.getResources().getColor(R.color.provider_on_call));
                                textView3.setVisibility(View.VISIBLE);
                                imageView2.setImageResource(R.drawable.img_provider_availability_icon_seeing_patient);
                                imageView2.setVisibility(View.VISIBLE);
                            }
                            else {

                                textView3.setVisibility(View.INVISIBLE);
                                imageView2.setVisibility(View.GONE);
                            }
            }
            return result;
        }
    }
}
