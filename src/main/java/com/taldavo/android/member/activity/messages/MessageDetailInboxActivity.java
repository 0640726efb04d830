/*
 * Detail screen for inbox messages. The activity reports the INBOX mailbox type to
 * AbstractMessageDetailActivity, and the nested fragment fills the sender view with the formatted
 * sender name.
 */
package com.taldavo.android.member.activity.messages;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;

import com.taldavo.android.member.R;
import com.taldavo.android.member.util.MessageConstants;
import com.taldavo.android.member.util.MessageUtils;

/**
 * Activity used to display the details of a message in the Inbox.
 *
 */
public class MessageDetailInboxActivity extends AbstractMessageDetailActivity {

	public static class MessageDetailInboxFragment extends MessageDetailFragment {

		@IdRes
		@Override
		protected int getNameViewId() {
			return R.id.sender;
		}

		@Override
		protected String getNameText() {
			return MessageUtils.getSenderNameFormattedForMailbox(activity, message);
		}

		@Override
		protected void handleNameViewVisibility(@NonNull final View messageDetailView) {
			// The layout holds both a sender and a recipient view; the inbox shows the sender and
			// hides the recipient, the reverse of the sent-items detail fragment.
			messageDetailView.findViewById(R.id.sender).setVisibility(View.VISIBLE);
			messageDetailView.findViewById(R.id.recipient).setVisibility(View.GONE);
		}

	}

	@Override
	protected MessageConstants.MailboxType getMailboxType() {
		return MessageConstants.MailboxType.INBOX;
	}
	
}
