// Stand-in for ActionBarSherlock 4.4.0's SherlockDialogFragment, whose onAttach throws unless the host is a SherlockFragmentActivity.
package com.actionbarsherlock.app;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * A DialogFragment that works in any FragmentActivity (AppCompatActivity included) and bridges the
 * platform menu callbacks to ActionBarSherlock's Menu, MenuItem and MenuInflater (the rest of
 * ActionBarSherlock is used as served).
 */
public class SherlockDialogFragment extends DialogFragment {

    public FragmentActivity getSherlockActivity() {
        return getActivity();
    }

    @Override
    public final void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
        onCreateOptionsMenu(new MenuWrapper(menu), new MenuInflater(getActivity()));
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public final void onPrepareOptionsMenu(android.view.Menu menu) {
        onPrepareOptionsMenu(new MenuWrapper(menu));
    }

    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public final boolean onOptionsItemSelected(android.view.MenuItem item) {
        return onOptionsItemSelected(new MenuItemWrapper(item));
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
