package com.taldavo.android.member.activity.messages;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.util.MessageConstants;
import com.taldavo.android.member.util.MessageUtils;

/**
 * Activity container for the Sent Items Mailbox.
 *
 */
public class SentItemsActivity extends AbstractMailboxActivity {
	
	/**
	 * Sent rows are labelled by recipient names rather than the sender.
	 */
	public static class SentItemsListAdapter extends MessageListAdapter {

		private SentItemsListAdapter(@NonNull final MessageListFragment parentFragment,
				@LayoutRes final int resource, @IdRes final int textViewResourceId) {
			super(parentFragment, resource, textViewResourceId);
		}

		@Override
		protected String getListItemText(@NonNull SecureMessage message) {
			return MessageUtils.getRecipientNamesFormattedForMailbox(getContext(), message);
		}
		
	}

	/**
	 * Factory method to construct an Intent with which to start this Activity from the messages home screen
	 * 
	 * @param context
	 *        The Context from which this Activity will be invoked
	 *        
	 * @return Intent with which to start this Activity
	 */
	public static Intent makeIntentForMessagesHome(@NonNull final Context context) {
		final Intent intent = new Intent(context, SentItemsActivity.class);
		// Unlike InboxActivity.makeIntent, no CLEAR_TOP flag is set, so this screen stacks on top
		// of the messages home screen. The extra key must match the string its reader uses.
		intent.putExtra("fromMessagesHome", true);
		return intent;
	}
	
	// --- Extensions & Hooks
	
	@NonNull
	@Override
	public MessageConstants.MailboxType getMailboxType() {
		return MessageConstants.MailboxType.SENT;
	}

	@StringRes
	@Override
	public int getNameResourceId() {
		return R.string.messageList_title_sent;
	}

	@NonNull
	@Override
	protected Intent getMessageDetailIntent() {
		return new Intent(this, MessageDetailSentActivity.class);
	}

	@NonNull
	@Override
	public MessageListAdapter newMessageListAdapter(
			@NonNull final MessageListFragment parentFragment,
			@LayoutRes final int resource,
			@IdRes final int textViewResourceId) {
		return new SentItemsListAdapter(parentFragment, resource, textViewResourceId);
	}

	/**
	 * Sent items cannot be deleted from the list, and the sent detail fragment hides its delete
	 * button as well.
	 */
	@Override
	protected boolean showDeleteButton() {
		return false;
	}
	
}
