/*
 * Supplies the inbox-specific hooks that AbstractMailboxActivity calls: the INBOX mailbox type,
 * the inbox title string, MessageDetailInboxActivity as the detail screen, a visible delete
 * button, and a list adapter whose rows show the formatted sender name. When the base class
 * delivers a new message list, onMessagesUpdated first lets the base handle it and then refreshes
 * the unread count from that same list.
 */
package com.taldavo.android.member.activity.messages;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.entities.secureMessages.SecureMessages;
import com.taldavo.android.member.util.MessageConstants;
import com.taldavo.android.member.util.MessageUtils;

/**
 * Activity container for the Inbox.
 *
 */
public class InboxActivity extends AbstractMailboxActivity {

	/**
	 * Factory method to construct an Intent to start this Activity
	 * 
	 * @param context
	 *        The Context from which this Activity will be invoked
	 *        
	 * @return Intent with which to start this Activity
	 */
	public static Intent makeIntent(@NonNull final Context context) {
		final Intent intent = new Intent(context, InboxActivity.class);
		// CLEAR_TOP makes an InboxActivity already in the task come forward, and the activities
		// above it close, instead of a second inbox being stacked on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	public static class InboxListAdapter extends MessageListAdapter {

		/**
		 * The constructor is private, so only the outer activity's newMessageListAdapter can
		 * create this adapter.
		 */
		private InboxListAdapter(@NonNull final MessageListFragment parentFragment,
				@LayoutRes final int resource, @IdRes final int textViewResourceId) {
			super(parentFragment, resource, textViewResourceId);
		}

		@Override
		protected String getListItemText(@NonNull final SecureMessage message) {
			// Inbox rows are labelled by sender, while the sent-items adapter labels rows by
			// recipient names.
			return MessageUtils.getSenderNameFormattedForMailbox(getContext(), message);
		}

	}

	// --- Overrides & Callbacks

	@Override
	public void onMessagesUpdated(final SecureMessages messages) {
		super.onMessagesUpdated(messages);
		
		// A null list still reaches the base class above; only the unread-count refresh is
		// skipped.
		if (messages != null) {
			refreshUnreadCount(messages.getUnreadCount());
		}
	}

	// --- Extensions & Hooks
	
	@NonNull
	@Override
	public MessageConstants.MailboxType getMailboxType() {
		return MessageConstants.MailboxType.INBOX;
	}

	@StringRes
	@Override
	public int getNameResourceId() {
		return R.string.messageList_title_inbox;
	}

	@NonNull
	@Override
	protected Intent getMessageDetailIntent() {
		return new Intent(this, MessageDetailInboxActivity.class);
	}

	@Override
	protected boolean showDeleteButton() {
		// Sent items return false here, so only the inbox offers deletion from its list.
		return true;	// Show the delete button
	}

	@NonNull
	@Override
	public MessageListAdapter newMessageListAdapter(
			@NonNull final MessageListFragment parentFragment,
			@LayoutRes final int resource,
			@IdRes final int textViewResourceId) {
		return new InboxListAdapter(parentFragment, resource, textViewResourceId);
	}
}
