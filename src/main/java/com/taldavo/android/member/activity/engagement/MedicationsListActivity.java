/*
 * Shows the medications handed in by the starting intent, with an empty-state text when there are
 * none. Searching from the button or the keyboard's search action adds a headless
 * MedicationsResponderFragment for the trimmed query; its result comes back through
 * onMedicationsRetrieved and goes through showMedications like the first list. Tapping a row ends
 * the activity with that medication as the result. medicationList is the only list the adapter
 * wraps, so it is cleared and refilled in place rather than replaced.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.engagement.Medication;
import com.taldavo.android.member.entities.engagement.Medications;
import com.taldavo.android.member.fragment.MedicationsResponderFragment;
import com.taldavo.android.member.util.Utils;

import java.util.ArrayList;

/**
 * Lists the medications a search found and lets the member pick one, or search again with
 * {@link MedicationsResponderFragment}. The picked medication is the result, under the extra
 * "medication", with RESULT_OK; leaving without a pick gives RESULT_CANCELED.
 */
public class MedicationsListActivity extends BaseApplicationFragmentActivity
        implements MedicationsResponderFragment.OnMedicationsRetrievedListener {

    /**
     * Intent extra key for the Medications that makeIntent passes in.
     */
    private static final String MEDICATIONS = "medications";
    /**
     * The result extra key StartVisitActivity reads.
     */
    private static final String MEDICATION = "medication";
    /**
     * Tag under which at most one search responder is kept.
     */
    private static final String MEDICATIONS_RESPONDER_TAG = "MedicationsResponderTag";

    /**
     * Backing list of the adapter; it must be changed in place, since the adapter keeps a
     * reference to this list object.
     */
    private final ArrayList<Medication> medicationList = new ArrayList<Medication>();
    private MedicationAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    private EditText searchText;

    /**
     * @param context     the context
     * @param medications the medications a search found
     * @return the intent to start this activity for result
     */
    public static Intent makeIntent(final Context context, final Medications medications) {
        final Intent intent = new Intent(context, MedicationsListActivity.class);
        intent.putExtra(MEDICATIONS, medications);
        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.medications_search_results);

        listView = (ListView) findViewById(R.id.med_results_list);
        emptyView = (TextView) findViewById(R.id.med_results_empty);
        searchText = (EditText) findViewById(R.id.med_results_search_text);

        adapter = new MedicationAdapter(this, medicationList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final Intent result = new Intent();
                // The position indexes medicationList directly, which matches the rows because the
                // adapter wraps that same list.
                result.putExtra(MEDICATION, medicationList.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });

        findViewById(R.id.med_results_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                search();
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Only the keyboard's search action starts a search; returning false leaves other
                // actions to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });

        // A missing extra gives null, which showMedications turns into the empty state.
        final Medications medications = getIntent().getParcelableExtra(MEDICATIONS);
        showMedications(medications);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up is handled as Back, so leaving this way sets no result and the caller gets
        // RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A new search replaces the list with what it finds.
     */
    @Override
    public void onMedicationsRetrieved(final Medications medications) {
        showMedications(medications);
    }

    private void search() {
        final String searchString = searchText.getText().toString().trim();
        // Input that is empty after trimming starts no search.
        if (!TextUtils.isEmpty(searchString)) {
            Utils.hideKeyboard(this, searchText);
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            // The earlier responder is removed in the same transaction, so a new search replaces
            // one still pending and only one search responder exists at a time.
            final Fragment previous = fm.findFragmentByTag(MEDICATIONS_RESPONDER_TAG);
            if (previous != null) {
                ft.remove(previous);
            }
            ft.add(MedicationsResponderFragment.newInstance(searchString), MEDICATIONS_RESPONDER_TAG);
            ft.commit();
        }
    }

    private void showMedications(final Medications medications) {
        // Cleared first, so a search that finds nothing, or a null result, leaves an empty list
        // rather than the old rows.
        medicationList.clear();
        if (medications != null && medications.getItems() != null) {
            medicationList.addAll(medications.getItems());
        }
        adapter.notifyDataSetChanged();
        // Example: a result with three items shows the list and hides the empty text; a null
        // result or a null item list shows only the empty text.
        final boolean empty = medicationList.isEmpty();
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * One row per medication, showing its name.
     */
    private static class MedicationAdapter extends ArrayAdapter<Medication> {

        MedicationAdapter(final Context context, final ArrayList<Medication> medications) {
            // Row layout and the id of its text view; the base getView inflates a new row or
            // reuses convertView.
            super(context, R.layout.medications_search_result_row, R.id.med_result_row_name, medications);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View row = super.getView(position, convertView, parent);
            ((TextView) row.findViewById(R.id.med_result_row_name)).setText(getItem(position).getName());
            return row;
        }
    }
}
