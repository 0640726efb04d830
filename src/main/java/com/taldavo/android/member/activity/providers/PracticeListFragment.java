package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.practices.Practices;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.ImageUtils;
import com.taldavo.android.member.util.LogUtil;

/**
 *
 * A list fragment representing a list of Practices/ Locations.  
 * 
 */
public class PracticeListFragment extends ListFragment {
	    
    /**
     * Only the restored value is read back, in onActivityCreated; writing it to the log does not
     * use it.
     */
    private static final String LOG_TAG = PracticeListFragment.class.getName();

	/**
	 * Row index of the checked practice, or -1 for none. It is saved under "curChoice" so it
	 * survives recreation.
	 */
	int      currentCheckPosition = -1;
    boolean  dualPane;
    
	public void onActivityCreated(Bundle savedInstanceState) {
		
	    super.onActivityCreated(savedInstanceState);
	    
	    PracticesArrayAdapter adapater = new PracticesArrayAdapter(getActivity(), 
	        									R.layout.practice_list_item, 
	        									R.id.practice_list_item_name);
	    setListAdapter(adapater);
	    View providerInfoFrame = getActivity().findViewById(R.id.details);
	    // Dual-pane mode is true only when the host layout contains the R.id.details frame.
	    dualPane = (providerInfoFrame != null);
	    
	    getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    
	    if (savedInstanceState != null) {
	        // Restore last state for checked position.
	        currentCheckPosition = savedInstanceState.getInt("curChoice", -1);
	    } 
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.practices, container, false);
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putInt("curChoice", currentCheckPosition);
	}

	    
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
	    
		currentCheckPosition = position;

	    // Every row item is a Practice, because only Practice objects are ever added to the
	    // adapter.
	    Practice practice = (Practice) ((Practice)listView.getItemAtPosition(position));
	    
	    // The host must be a ShowPracticeProvidersActivity, otherwise this cast throws
	    // ClassCastException.
	    ShowPracticeProvidersActivity activity = (ShowPracticeProvidersActivity) getActivity();
	    activity.showPracticeProvidersList(practice);
	    // Redraws the visible rows so the checked state shows on the clicked row.
	    getListView().invalidateViews();
	}
	
	@Override
    public void onStart() {
	    LogUtil.d(LOG_TAG, "onStart visible=" + this.isVisible());
        super.onStart();
        MemberAppData memAppData = MemberAppData.getInstance();
        EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
        if (null != eventTrackers) {
        	eventTrackers.trackScreen(this);
        }
    }
	
    @Override
    public void onHiddenChanged(boolean hidden) {
        LogUtil.d(LOG_TAG, "onHiddenChanged");
        super.onHiddenChanged(hidden);
        if (!hidden) {
            MemberAppData memAppData = MemberAppData.getInstance();
            EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
            if (null != eventTrackers) {
                eventTrackers.trackScreen(this);
            }
        }
    }

    public void updatePractices(Practices ps) {

        // Relies on onActivityCreated having set the adapter and on the view existing; called
        // earlier, both clear() and findViewById below throw.
        PracticesArrayAdapter  lda = (PracticesArrayAdapter) getListAdapter();

        lda.clear();

        int psLength = 0;
        
        if (null != ps) {
        	// A non-null Practices must return a non-null array; a zero-length array counts as
        	// empty.
        	psLength = ps.getPractices().length;
        	for (Practice p : ps.getPractices()) {
        		lda.add(p);
        	}
        }

        View practicesEmptyView = getView().findViewById(R.id.practices_empty);

        // An empty practices list shows the empty view; no practices object at all hides it.
        if (psLength == 0) {
        	if (ps != null) {
        		practicesEmptyView.setVisibility(View.VISIBLE);
        	} else {
        		practicesEmptyView.setVisibility(View.GONE);
        	}
        	// In the dual-pane layout, hide the no practices image.
            if (dualPane) {
                View practicesNoPracticesIv = (View) getView().findViewById(R.id.practices_no_practices_iv);
                practicesNoPracticesIv.setVisibility(View.GONE);
            }

        }
        else {
        	
        	practicesEmptyView.setVisibility(View.GONE);
        }

        // A remembered position at or past the new row count is dropped. Otherwise the remembered row is
        // checked again on the fresh data.
        if (currentCheckPosition >= lda.getCount()) {
        	currentCheckPosition = ListView.INVALID_POSITION;
        }
        else if (currentCheckPosition > -1) {
        	getListView().setItemChecked(currentCheckPosition, true);
        }

        lda.notifyDataSetChanged();

        // Refresh the options menu for the updated list.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
		
	}
	
	/**
	 * Clear the current selection for this list
	 * By setting the current check position to -1, then by default nothing will be selected
	 */
	public void clearSelection() {
		this.getListView().clearChoices();
		this.currentCheckPosition = ListView.INVALID_POSITION;
		PracticesArrayAdapter lda = (PracticesArrayAdapter)this.getListAdapter();
		if (null != lda) {
			lda.notifyDataSetChanged();
		}
	}
	
	/** 
	 * 
	 * The ArrayAdapter class renders the information about a practice from a Practice entity.
	 * 
	 *
	 */
	public static class PracticesArrayAdapter extends ArrayAdapter<Practice> {
		
		/**
		 * Passing the name TextView id makes super.getView fill that view with the item's
		 * toString().
		 */
		private PracticesArrayAdapter(Context ctx, int menu_layout_id, int menu_item_id) {
			super(ctx, menu_layout_id, menu_item_id);
		}
		
		/**
		 * Define how each row in the list view will be displayed:
		 * 		the practice image if there is one, otherwise the practice name
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Inflates a row or reuses convertView. Recycled rows keep the visibility of the
			// practice they showed before, so both branches set both views.
			View v = super.getView(position, convertView, parent);
			
			ImageView imageView = (ImageView) v.findViewById(R.id.practice_list_item_image);
			TextView textView = (TextView) v.findViewById(R.id.practice_list_item_name); 
			
			Practice practice = (Practice) getItem(position);
			imageView.setVisibility(View.VISIBLE);
			if (null != practice.getImage()) {
				// The image bytes are decoded again every time the row is bound.
				Bitmap b = ImageUtils.generateDecodedImage(practice.getImage().getBytes());
				imageView.setImageBitmap(b);
				imageView.setContentDescription(practice.getName());
				imageView.setVisibility(View.VISIBLE);
				textView.setVisibility(View.GONE);
			} else {
				imageView.setVisibility(View.GONE);
				textView.setText(practice.getName());
				textView.setVisibility(View.VISIBLE);
			}
			return v;
		}
	
	}

}
