package com.taldavo.android.member.activity.chat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.chat.ChatItem;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.AddChatItemResponderFragment;
import com.taldavo.android.member.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat of the waiting room: the conversation so far and an input that sends a new message.
 * A message is sent with an {@link AddChatItemResponderFragment} for the host's engagement; the
 * items the server returns, like those of the status polls, come back through
 * {@link #addChatItems(List)}.
 */
public class ChatFragment extends TrackingFragment {

    private static final String CHAT_ITEMS = "chatItems";
    private static final String ADD_CHAT_ITEM_RESPONDER_TAG = "AddChatItemResponderFragment";

    /**
     * Implemented by the activity that shows the chat.
     */
    public interface ChatHost {
        /**
         * @return the engagement the chat belongs to
         */
        EngagementInfo getEngagementInfo();

        /**
         * @return the ordinal of the last chat item received, or null before the first one
         */
        Long getChatOrdinal();
    }

    private ChatHost host;
    private final ArrayList<ChatItem> chatItems = new ArrayList<ChatItem>();
    private ChatItemAdapter adapter;
    private ListView chatList;
    private EditText messageInput;

    public static ChatFragment newInstance() {
        final ChatFragment fragment = new ChatFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            host = (ChatHost) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ChatHost");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            final ArrayList<ChatItem> saved = savedInstanceState.getParcelableArrayList(CHAT_ITEMS);
            if (saved != null) {
                chatItems.addAll(saved);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(CHAT_ITEMS, chatItems);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.chat_fragment, container, false);

        chatList = (ListView) view.findViewById(R.id.chat_items_list);
        adapter = new ChatItemAdapter(chatItems);
        chatList.setAdapter(adapter);

        messageInput = (EditText) view.findViewById(R.id.chat_message_input);
        final Button sendButton = (Button) view.findViewById(R.id.chat_send_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                sendMessage();
            }
        });
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    /**
     * Adds the items not yet shown, in the order given. Items are told apart by their ordinal, so
     * a batch that repeats earlier items adds only the new ones.
     *
     * @param items chat items received from the server
     */
    public void addChatItems(final List<ChatItem> items) {
        if (items == null) {
            return;
        }
        for (final ChatItem item : items) {
            if (item != null && !chatItems.contains(item)) {
                chatItems.add(item);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            chatList.setSelection(adapter.getCount() - 1);
        }
    }

    /**
     * Sends the typed message, if any, through a headless responder whose listener is the host
     * activity.
     */
    private void sendMessage() {
        final String message = messageInput.getText().toString().trim();
        if (TextUtils.isEmpty(message) || host == null) {
            return;
        }

        final FragmentManager fm = getFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment previous = fm.findFragmentByTag(ADD_CHAT_ITEM_RESPONDER_TAG);
        if (previous != null) {
            ft.remove(previous);
        }
        final AddChatItemResponderFragment responder =
                AddChatItemResponderFragment.newInstance(host.getEngagementInfo(), message, host.getChatOrdinal());
        ft.add(responder, ADD_CHAT_ITEM_RESPONDER_TAG);
        ft.commit();

        messageInput.setText("");
        Utils.hideKeyboard(getActivity(), messageInput);
    }

    /**
     * Shows the sender above each message.
     */
    private class ChatItemAdapter extends ArrayAdapter<ChatItem> {

        ChatItemAdapter(final List<ChatItem> items) {
            super(getActivity(), R.layout.chat_item, items);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.chat_item, parent, false);
            }
            final ChatItem item = getItem(position);
            final TextView sender = (TextView) row.findViewById(R.id.chat_item_sender);
            final TextView text = (TextView) row.findViewById(R.id.chat_item_text);

            final String name = item.getFullName() != null ? item.getFullName() : item.getAsstName();
            if (ChatItem.MSGTYPE_ASSISTANTENTER.equals(item.getMessageType())) {
                sender.setVisibility(View.GONE);
                text.setText(getString(R.string.chat_assistant_entered, name));
            } else {
                sender.setVisibility(View.VISIBLE);
                sender.setText(item.isSelf() ? getString(R.string.chat_sender_self) : name);
                // Messages arrive encoded; an item without a message shows an empty line.
                text.setText(item.getMessage() != null ? item.getDecodedMessage() : "");
            }
            return row;
        }
    }
}
