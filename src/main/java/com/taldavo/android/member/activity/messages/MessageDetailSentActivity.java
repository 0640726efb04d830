/*
 * Detail screen for sent messages. The nested fragment puts the formatted recipient names in the
 * recipient view, shows that view instead of the sender view, and hides the delete button, while
 * the activity reports the SENT mailbox type.
 */
package com.taldavo.android.member.activity.messages;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.util.MessageConstants;
import com.taldavo.android.member.util.MessageUtils;

/**
 * Activity to display the details of a message in the sent items mailbox.
 *
 */
public class MessageDetailSentActivity extends AbstractMessageDetailActivity {

	public static class MessageDetailSentFragment extends MessageDetailFragment {

		@IdRes
		@Override
		protected int getNameViewId() {
			return R.id.recipient;
		}

		@Override
		protected void handleNameViewVisibility(@NonNull final View messageDetailView) {
			messageDetailView.findViewById(R.id.sender).setVisibility(View.GONE);
			messageDetailView.findViewById(R.id.recipient).setVisibility(View.VISIBLE);
		}

		@Override
		protected String getNameText() {
			return MessageUtils.getRecipientNamesFormattedForMailbox(activity, message);
		}

		@Override
		protected void handleDeleteButton(@NonNull final View messageDetailView) {
			// The lookup may return null when the inflated layout has no delete button, so hiding
			// is skipped in that case rather than failing.
			final ImageView deleteBtn = (ImageView) messageDetailView.findViewById(R.id.msg_delete_btn);
			
			if (deleteBtn != null) {
				deleteBtn.setVisibility(View.GONE);
			}
		}

	}

	@Override
	protected MessageConstants.MailboxType getMailboxType() {
		return MessageConstants.MailboxType.SENT;
	}

}
