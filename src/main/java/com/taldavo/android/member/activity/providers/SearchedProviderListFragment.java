/*
 * Shows provider search results below a SearchView placed in the options menu, and opens a
 * provider's details when a row is tapped or a checked row is restored. Results come in through
 * setProviders, which builds a new adapter, updates the search text and switches between the list
 * and a none-found view. The query, schedule mode and result array are saved in
 * onSaveInstanceState. They are restored in onActivityCreated, where the adapter is rebuilt and
 * checkCurrent reopens the checked row. The static initSearchMenu sets up a search menu for any
 * activity and rejects queries shorter than three characters.
 */
package com.taldavo.android.member.activity.providers;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.CustomAlertDialogFragment;

import java.util.Arrays;

/**
 * This fragment shows the list of providers resulting from a search
 */
public class SearchedProviderListFragment extends ProviderListFragment {

  private static final String LOG_TAG = SearchedProviderListFragment.class.getName();

  /**
   * Dialog tag used when a submitted query is rejected as too short.
   */
  protected static final String TAG_TOO_SHORT = "searchTextTooShortDialog";

  /**
   * Bundle keys for the state kept across recreation.
   */
  private static final String SEARCH_TEXT = "searchText";
  private static final String SCHEDULE_MODE = "scheduleMode";
  private static final String PROVIDERS = "searchedProviders";

  private MenuItem searchMenu = null;
  private SearchView searchView = null;

  /**
   * True if the fragment was in Schedule mode, False if it was not in Schedule mode.
   */
  private boolean scheduleMode;

  /**
   * The displayed list view
   */
  private ListView listView = null;

  /**
   * The displayed message for when there are no providers in the list
   */
  private View noneView = null;

  /**
   * Query read from saved state in onActivityCreated and put back into the search view by
   * initSearchMenu; it is null when nothing was saved.
   */
  private CharSequence restoredQuery = null;

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View v = inflater.inflate(R.layout.providers_searched, container, false);
    // Needed so the framework calls onCreateOptionsMenu, where the search view is set up.
    setHasOptionsMenu(true);

    listView = (ListView) v.findViewById(android.R.id.list);
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    noneView = v.findViewById(R.id.providers_searched_none_found);

    return v;
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    inflater.inflate(R.menu.providers_search_menu, menu);
    initSearchMenu(menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onPrepareOptionsMenu(final Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Every menu item is hidden while the listener reports the menu drawer as open, and shown
    // again once it is closed.
    if (listener != null) {
      final boolean visible = !listener.isMenuDrawerOpen();
      for (int i = 0; i < menu.size(); i++) {
        menu.getItem(i).setVisible(visible);
      }
    }
    // Ensure no views are focused
    searchView.clearFocus();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    if (outState != null) {
      outState.putBoolean(SCHEDULE_MODE, scheduleMode);
      if (searchView != null && searchView.getQuery() != null) {
        outState.putCharSequence(SEARCH_TEXT, searchView.getQuery());
      }
      // The cast holds because every adapter this fragment sets is a
      // SearchedProvidersArrayAdapter. The saved array is the one that adapter was built with.
      if (getListAdapter() != null) {
        outState.putParcelableArray(PROVIDERS, ((SearchedProvidersArrayAdapter) getListAdapter()).getProviders());
      }
    }
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (savedInstanceState != null) {
      scheduleMode = savedInstanceState.getBoolean(SCHEDULE_MODE);
      restoredQuery = savedInstanceState.getCharSequence(SEARCH_TEXT);

      final Parcelable[] parcelables = savedInstanceState.getParcelableArray(PROVIDERS);
      // A Bundle returns Parcelable[], which cannot be cast to Provider[] directly, so
      // Arrays.copyOf copies it into a new Provider[]; it throws if any element is not a Provider.
      final Provider[] providers = parcelables == null ? null
          : Arrays.copyOf(parcelables, parcelables.length, Provider[].class);
      // A missing or empty saved list leaves no adapter set here, and checkCurrent then skips its
      // work.
      if (providers != null && providers.length > 0) {
        final SearchedProvidersArrayAdapter adapter = new SearchedProvidersArrayAdapter(getActivity(), providers, scheduleMode,
            SearchedProviderListFragment.this);
        setListAdapter(adapter);
      }

      checkCurrent();
    }

  }

  protected void initSearchMenu(final Menu menu) {
    initSearchMenu(getActivity(), menu);
    // Expand the action view for rotations
    searchMenu = menu.findItem(R.id.providers_search);
    MenuItemCompat.expandActionView(searchMenu);
    // Expand the action
    searchView = (SearchView) MenuItemCompat.getActionView(searchMenu);
    searchView.setIconified(false);
    searchView.setIconifiedByDefault(false);
    searchView.setQuery(restoredQuery, false);
  }

  @Override
  public void onListItemClick(final ListView l, final View v, final int position, final long id) {
    final Provider provider = (Provider) getListAdapter().getItem(position);
    currentCheckPosition = position;
    // Details open with no appointment date and true as the last argument, while the schedule list
    // passes its date and false.
    listener.showProviderDetails(provider, true, null, true);
    getListView().invalidateViews();
  }

  /**
   * Each call replaces the adapter outright. The schedule flag is stored for saving state and also
   * handed to the adapter for row rendering.
   */
  public void setProviders(final Provider[] providers, final String searchText, final boolean scheduleMode) {
    this.scheduleMode = scheduleMode;
    final SearchedProvidersArrayAdapter adapter = new SearchedProvidersArrayAdapter(getActivity(), providers, scheduleMode,
        SearchedProviderListFragment.this);
    setListAdapter(adapter);
    // A blank searchText leaves the current query in the search view untouched.
    if (!TextUtils.isEmpty(searchText)) {
      if (searchMenu != null) {
        MenuItemCompat.expandActionView(searchMenu);
      }
      if (searchView != null) {
        searchView.setQuery(searchText, false);
      }
    }
    // No results swap the list for the none-found view. Otherwise the list is shown, and the
    // earlier checked row is reopened if it is still in range.
    if (providers == null || providers.length == 0) {
      listView.setVisibility(View.GONE);
      noneView.setVisibility(View.VISIBLE);
    } else {
      listView.setVisibility(View.VISIBLE);
      noneView.setVisibility(View.GONE);

      checkCurrent();
    }
    if (getActivity() != null) {
      // Makes the framework rebuild the options menu, so the search menu is set up again for the
      // new state.
      getActivity().supportInvalidateOptionsMenu();
    }
  }

  public void checkCurrent() {
    // A value of -1 means no row is checked; a value past the end of the adapter is reset to -1.
    // Any other value is checked, and the details for that provider are reopened.
    if (getListAdapter() != null && currentCheckPosition >= getListAdapter().getCount()) {
      currentCheckPosition = -1;
    }
    if (getListAdapter() != null && currentCheckPosition > -1) {
      final Provider provider = (Provider) getListAdapter().getItem(currentCheckPosition);
      listener.showProviderDetails(provider, true, null, true);
      setSelection(currentCheckPosition);
      // Marks the row for the single-choice mode set in onCreateView.
      listView.setItemChecked(currentCheckPosition, true);
    }
  }

  /**
   * Static so any activity can set up the same search menu. The menu must already contain
   * R.id.providers_search with a SearchView as its action view.
   */
  public static void initSearchMenu(final FragmentActivity activity, final Menu menu) {
    final MenuItem searchMenuItem = menu.findItem(R.id.providers_search);
    // Search manager
    final SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
    final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
    // Searchable info comes from ShowPracticeProvidersActivity, so the search framework delivers
    // accepted queries to that activity.
    searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(activity.getApplicationContext(),
        ShowPracticeProvidersActivity.class)));
    searchView.setQueryHint(activity.getString(R.string.home_search_hint));
    searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

      @Override
      public boolean onQueryTextSubmit(final String queryText) {
        boolean handled = false;
        // Check the length of the query to ensure a valid term
        if (queryText == null || queryText.length() < 3) {
          CustomAlertDialogFragment.showSimpleDialog(activity, TAG_TOO_SHORT, R.string.provider_search_too_short);
          handled = true;
        }
        return handled;
      }

      @Override
      public boolean onQueryTextChange(final String newText) {
        // Returning false keeps the default handling of every keystroke.
        return false;
      }
    });
  }

  /**
   * This adapter fills and manages the list of providers for this fragment.
   */
  public static class SearchedProvidersArrayAdapter extends ArrayAdapter<Provider> {

    /**
     * The same array given to ArrayAdapter, kept so getProviders can return it when state is
     * saved.
     */
    private Provider[] providers = null;
    private Context context;
    private SearchedProviderListFragment fragment;

    /**
     * True if the containing fragment is in Schedule mode, false if it is not in Schedule mode.
     */
    private boolean scheduleMode;

    /**
     * Create a new instance of the adapter
     *
     * @param context
     *          The context
     * @param providers
     *          The initial data
     * @param scheduleMode
     *          True if the containing fragment is in Schedule mode, false if it is not in Schedule mode.
     * @param fragment
     *          The fragment
     */
    private SearchedProvidersArrayAdapter(final Context context, final Provider[] providers, final boolean scheduleMode,
        final SearchedProviderListFragment fragment) {
      super(context, 0, providers);
       this.context = context;
      this.fragment = fragment;
			this.providers = providers;
			this.scheduleMode = scheduleMode;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
      View res = convertView;
      ProviderViewHolder holder;
      // Rows are recycled: a new view and holder are made only when convertView is null; otherwise
      // the holder is read from the view's tag.
      if (convertView == null) {
        // Create a new view holder
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        res = inflater.inflate(R.layout.providers_available_list_item, parent, false);
        holder = new ProviderViewHolder(res);
        res.setTag(holder);
      } else {
        // Get the cached holder
        holder = (ProviderViewHolder) convertView.getTag();
      }

      final Provider provider = getItem(position);
      // scheduleMode is passed on to handleProviderView for each row.
      handleProviderView(provider, holder, false, false, res, scheduleMode);

      // A new listener is attached on every bind, so a click reports this row's current position,
      // used as both position and id.
      holder.providerLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          fragment.onListItemClick((ListView) parent, v, position, position);
        }
      });
      return res;
    }

		public Provider[] getProviders(){
			return providers;
		}
  }

}
