/*
 * Spinner adapter that keeps its items in its own list, not in ArrayAdapter's storage, and treats
 * position 0 as a placeholder. That first item cannot be selected and shows as an empty row in the
 * dropdown. Every other item is drawn with its toString in the form_filter_dropdown layout, while
 * the closed spinner uses ArrayAdapter's own view from form_filter_spinner.
 */
package com.taldavo.android.member.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.taldavo.android.member.R;

import java.util.ArrayList;
import java.util.List;

public class CustomSpinnerAdapter extends ArrayAdapter<Object> {

	int numSelectableItems = 0;
	
	private final List<Object> mItems = new ArrayList<Object>();
	
	public CustomSpinnerAdapter(Context context) {
		super(context, R.layout.form_filter_spinner);
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Position 0 is the placeholder and can never be picked; every later position can.
		return position >= 1;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	/**
	 * The first object added becomes the placeholder, so callers add it before the real choices.
	 */
	public void addItem(Object obj){
		mItems.add(obj);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change if the list order changes.
		return position;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view;
		// The placeholder row is drawn empty whatever object sits at index 0.
		if (position == 0) {
			view = vi.inflate(R.layout.empty_spinner_dropdown_row, parent, false);
		} else {
			view = vi.inflate(R.layout.form_filter_dropdown, parent, false);
			final TextView spinnerLine = (TextView) view.findViewById(android.R.id.text1);
			spinnerLine.setText(mItems.get(position).toString());
		}

		return view;
	}

}
