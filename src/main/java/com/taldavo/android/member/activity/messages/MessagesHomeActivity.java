package com.taldavo.android.member.activity.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.amwell.R;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.fragment.MenuFragment;

/**
 * This activity displays the Online Care Message List.
 */
public class MessagesHomeActivity extends BaseApplicationFragmentActivity {

    protected static final String LOG_TAG = MessagesHomeActivity.class.getName();

    /**
     * The only item the account list ever holds. getView checks only that it is non-null and then
     * shows a fixed configured name, so this text never reaches the screen.
     */
    private static final String DUMMY_ACCOUNT_KEY = "accountKey";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.messages_home);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        // Only on a fresh start. After recreation the fragment manager restores the menu and
        // polling responder itself, so adding them again here would duplicate them.
        if (savedInstanceState == null) {

            // Get the fragment manager.
            FragmentManager fm = getSupportFragmentManager();

            // Start a new transaction.
            FragmentTransaction ft = fm.beginTransaction();

            // Get the menu from xml and attach to main activity.
            MenuFragment menu = new MenuFragment();
            // Added by tag with no container, so this fragment has no view inside the activity
            // layout.
            ft.add(menu, "MenuFragment");

            // add the polling responder, so we can respond to member updated events
            MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment =
                    new MemberUpdatesPollingResponderFragment();
            ft.add(memberUpdatesPollingResponderFragment,
                    "memberUpdatesPollingResponder");

            // Commit the fragment transaction.
            ft.commit();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onResumeFragments()
     */
    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
    }

    /**
     * The listfragment that will show the options for this activity.
     */
    public static class MessageAccountsListFragment extends SherlockListFragment {

        /*
         * (non-Javadoc)
         * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        /*
         * (non-Javadoc)
         * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Create a list adapter.
            MessageAccountsListAdapter adapter =
                    new MessageAccountsListAdapter(getActivity(), R.layout.message_account,
                            R.id.message_account_name);
            // The adapter must be set before updateAccountsList, which reads it back through
            // getListAdapter and casts it.
            setListAdapter(adapter);

            // Update the accounts list.
            updateAccountsList();
        }

        /*
         * (non-Javadoc)
         * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
         * android.view.ViewGroup, android.os.Bundle)
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            // Clear divider lines for list.
            ListView lv = (ListView) view.findViewById(android.R.id.list);
            // Relies on the view from super containing a ListView with id android.R.id.list.
            lv.setDividerHeight(0);

            return view;
        }

        /**
         * A method to trigger updating the account list.
         */
        public void updateAccountsList() {
            // Only a single, fixed account entry is shown.
            MessageAccountsListAdapter adapter = (MessageAccountsListAdapter) getListAdapter();
            // Appends without clearing, so each call adds another row. One call per adapter gives
            // the single Inbox/Sent row.
            adapter.add(DUMMY_ACCOUNT_KEY);
        }

        /**
         * Updates the Inbox badge on the first visible row. Does nothing if the list or that row
         * has not been laid out yet. A count of 0 or less, including negatives, hides the badge;
         * for example, 3 shows "3".
         */
        public void updateUnreadCount(int unreadCount) {
            ListView listView = this.getListView();
            if (listView != null) {
                View firstInListView = listView.getChildAt(0);
                if (firstInListView != null) {
                    TextView inboxUnread = (TextView) firstInListView.findViewById(R.id.msg_inbox_unread);
                    if (unreadCount >= 1) {
                        inboxUnread.setText(String.valueOf(unreadCount));
                        inboxUnread.setVisibility(View.VISIBLE);
                    }
                    else {
                        inboxUnread.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * The custom list adapter for the account list.
     */
    public static class MessageAccountsListAdapter extends ArrayAdapter<String> {

        /**
         * Holds only the view from the most recent getView call.
         */
        private TextView accountNameTv;

        /**
         * Constructs an instance.
         * @param context
         * @param textViewResourceId
         * @param textViewId
         */
        public MessageAccountsListAdapter(Context context, int textViewResourceId, int textViewId) {
            super(context, textViewResourceId, textViewId);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // On the main Message screen, nothing special required to view the item
            View accountView = super.getView(position, convertView, parent);

            // super.getView has already put the item string into this view. For any non-null key
            // it is replaced with the configured name.
            accountNameTv = (TextView) accountView.findViewById(R.id.message_account_name);
            String accountKey = this.getItem(position);
            if (accountKey != null) {
                accountNameTv.setText(R.string.config_onlineCareWeb);
            }

            // track clicks to the Inbox section
            View inboxLayout = accountView.findViewById(R.id.inbox);
            // Listeners are set on every getView because convertView may be a recycled row. Each
            // set replaces the earlier listener.
            inboxLayout.setOnClickListener(new OnInboxClickListener());

            // track clicks to the Sent section
            View sentLayout = accountView.findViewById(R.id.sent);
            sentLayout.setOnClickListener(new OnSentClickListener());

            return accountView;
        }

        /**
         * Handles the click event for Inbox section.
         */
        private class OnInboxClickListener implements View.OnClickListener {

            /*
             * (non-Javadoc)
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                // The cast holds only while the adapter's context is a MessagesHomeActivity, as it
                // is when the list fragment is hosted here.
                MessagesHomeActivity activity = (MessagesHomeActivity) MessageAccountsListAdapter.this.getContext();
                Intent intent = new Intent(activity, InboxActivity.class);
                activity.startActivity(intent);
            }
        }

        /**
         * Handles the click event for Sent section.
         */
        private class OnSentClickListener implements View.OnClickListener {

            /*
             * (non-Javadoc)
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                MessagesHomeActivity activity = (MessagesHomeActivity) MessageAccountsListAdapter.this.getContext();
                Intent intent = new Intent(activity, SentItemsActivity.class);
                activity.startActivity(intent);
            }
        }
    }
}
