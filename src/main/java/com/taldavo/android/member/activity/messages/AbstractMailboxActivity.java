/*
 * Runs a secure-message mailbox screen. Headless responder fragments fetch pages of messages, and
 * MessageListFragment merges them into a sorted adapter. Server results, paging results and
 * restored state all arrive in onMessagesUpdated. It stamps the refresh time, hands the batch to
 * MessageListFragment.updateMessagesList, which merges, sorts and restores scroll and selection,
 * and then schedules the next automatic refresh. A selection change calls onMsgDetailRefresh,
 * whose responder result lands in onMessageDetailUpdated. That method either fills the detail pane
 * in dual-pane layouts or starts a detail activity, whose result comes back through
 * onActivityResult. The static fields dualPane, messageEmptyPane, messageDetailPane and deleteBtn
 * are shared between the activity and its static nested fragment, and subclasses supply the
 * mailbox type, title, row adapter, detail intent and delete-button visibility.
 */
package com.taldavo.android.member.activity.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.contacts.Contact;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.entities.secureMessages.SecureMessages;
import com.taldavo.android.member.fragment.AttachmentResponderFragment;
import com.taldavo.android.member.fragment.MailboxRefreshResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.fragment.MessageDeleteResponderFragment;
import com.taldavo.android.member.fragment.MessageDetailResponderFragment;
import com.taldavo.android.member.fragment.MessagesResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.MessageConstants;
import com.taldavo.android.member.util.MessageUtils;
import com.taldavo.android.member.util.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * <p>Base activity for message mailboxes.</p>
 */
public abstract class AbstractMailboxActivity extends AbsMessageRelatedActivity
		implements MessagesResponderFragment.OnMessagesUpdatedListener, MessageDetailResponderFragment.OnMessageDetailUpdatedListener,
		OnMessageStatusChangedListener, OnMsgDeleteClickListener,
		OnMsgDeleteConfirmListener, OnMsgNewClickListener, OnMsgListScrollToEndListener, OnMailboxRefreshCallListener,
		OnMsgDetailRefreshListener, AttachmentResponderFragment.OnMessageAttachmentUpdatedListener {

	/**
	 * Request code for startActivityForResult when opening the message detail screen from the mailbox.
	 */
	public static final int REQ_DETAIL_BY_MAILBOX = 11;

	protected static final String LOG_TAG = AbstractMailboxActivity.class.getName();

	/**
	 * Intent extra key read in onCreate as a boolean (false when absent); its value is what
	 * allowSuperOnBackPressed reports.
	 */
	protected static final String FROM_MESSAGES_HOME = "fromMessagesHome";

	/**
	 * Tag of the paging responder fragment; onMsgListScrolledToEnd removes any fragment under this
	 * tag before adding a new one, so one paging responder exists at a time.
	 */
	private static final String MESSAGES_RESPONDER = "MessagesResponder";
	/**
	 * Key and value put into the bundle handed to requestLogin when the device token or account
	 * key is missing.
	 */
	private static final String KEY_NEW_MESSAGE = "new_message";
	private static final String NEW_MESSAGE_ID = "new_message_id";
	/**
	 * This and the next three keys name the values written in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private static final String MESSAGE_TOTAL_COUNT = "messageTotalCount";
	private static final String CAN_DELETE = "canDelete";
	private static final String SELECTED_MESSAGE_ID = "selectedMessageId";
	private static final String UNREAD_COUNT = "unreadCount";
	/**
	 * Page size sent with every MessagesResponderFragment request through getMessagesPerPage,
	 * which subclasses may override.
	 */
	private static final int MESSAGES_PER_PAGE = 30;
	/**
	 * One minute in milliseconds; after each list update the next automatic refresh is posted this
	 * far ahead.
	 */
	private static final long MAILBOX_REFRESH_INTERVAL = 60000L;
	/**
	 * Minimum gap, in milliseconds, between the last list update and the next end-of-list page
	 * request, checked in readyToGetMore.
	 */
	private static final long WAIT_BETWEEN_GET_MORE = 1000L;
	/**
	 * Static so the static MessageListFragment can read it through isDualPane; onCreate recomputes
	 * it from the layout each time an instance is created.
	 */
	public static boolean dualPane = false;
	/**
	 * These static views are assigned in onCreate, so they refer to the most recently created
	 * instance's layout; the nested fragment toggles them when the list becomes empty or
	 * non-empty.
	 */
	private static View messageEmptyPane = null;
	private static View messageDetailPane = null;
	/**
	 * Set only in dual-pane mode by onCreateOptionsMenu, and toggled by onMessagesUpdated and by
	 * the fragment whenever the list gains or loses all messages.
	 */
	private static MenuItem deleteBtn = null;
	/**
	 * Posts refreshMailboxTask; created in onCreate and set to null in onDestroy.
	 */
	private Handler handler;
	private Button refreshBtn;
	private TextView refreshTimeTxt;
	private int unreadCount = 0;
	/**
	 * Time of the last list update; serves as the paging throttle reference, as the "since" value
	 * of refresh requests and as the time shown in the refresh label.
	 */
	private Date lastGetMoreMessages;
	/**
	 * Starts true so no end-of-list request is sent before the first page arrives;
	 * onMessagesUpdated clears it and onMsgListScrolledToEnd sets it again.
	 */
	private boolean waitingForResponse = true;
	/**
	 * canReply, canForward and canRefresh are only read in onPrepareOptionsMenu to show or hide
	 * the matching action-bar items.
	 */
	private boolean canReply = false;
	private boolean canForward = false;
	private boolean canRefresh = false;
	/**
	 * Set in onDestroy so a refresh triggered afterwards returns immediately.
	 */
	private boolean activityDestroyed = false;
	/**
	 * Follows the server's total count from the latest update and is kept across recreation
	 * through the saved state.
	 */
	private boolean canDelete = true;
	private boolean bAllowSuperOnBackPressed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inherited flag, set before the credential check so it holds even when the method returns
		// early.
		isReauthenticationRequired = true;

		final MemberAppData memberAppData = MemberAppData.getInstance();
		// Without a device token or account key the screen asks for login and returns before
		// setContentView. No views, handler or fragments are set up in that case.
		if (memberAppData.getDeviceToken() == null || memberAppData.getAccountKey() == null) {
			final Bundle bundle = new Bundle();
			bundle.putString(KEY_NEW_MESSAGE, NEW_MESSAGE_ID);
			requestLogin(false, bundle);
			return;
		}
		setTitle();
		setContentView(R.layout.mailbox);

		handler = new Handler();
		// Starting the throttle clock at creation means the first end-of-list request also waits
		// at least 1000 ms, on top of waiting for a response to clear waitingForResponse.
		lastGetMoreMessages = new Date();
		refreshTimeTxt = (TextView) findViewById(R.id.msg_mailbox_refresh_time);

		messageEmptyPane = findViewById(R.id.message_empty_pane);
		messageDetailPane = findViewById(R.id.message_detail);
		// Two-pane mode is decided by the layout: it holds only when the layout contains a
		// message_detail view and that view is visible.
		dualPane = messageDetailPane != null && messageDetailPane.getVisibility() == View.VISIBLE;

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Responder fragments are added only on a fresh start. On recreation the fragment manager
		// brings back existing fragments, and the list contents come from the saved bundle
		// instead.
		if (savedInstanceState == null) {
			MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
			ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");
			Fragment messageListResponder = fm.findFragmentByTag(MESSAGES_RESPONDER);
			// If not retained (or first time running), we need to create it.
			if (messageListResponder == null) {
				// The first page starts at offset 0 with the configured page size.
				messageListResponder = MessagesResponderFragment.newInstance(getMailboxType(), 0, getMessagesPerPage(), "");
				ft.add(messageListResponder, MESSAGES_RESPONDER);
			}
			ft.commit();
		}
		refreshBtn = (Button) findViewById(R.id.msg_mailbox_refresh);
		// The refresh button may be absent from a layout; single-pane code paths toggle its
		// visibility, while dual-pane paths use the action-bar refresh item through canRefresh.
		if (null != refreshBtn) {
			refreshBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onMailboxRefreshCalled();
				}
			});
		}
		// get the extra passed in intent
		if (getIntent().getExtras() != null) {
			bAllowSuperOnBackPressed = getIntent().getExtras().getBoolean(FROM_MESSAGES_HOME);
		}
	}

	@Override
	public boolean allowSuperOnBackPressed() {
		// Reports the FROM_MESSAGES_HOME extra from the launching intent, false when no extras
		// were passed.
		return bAllowSuperOnBackPressed;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Rebuilds the list by wrapping the saved messages in a SecureMessages and passing it to
		// onMessagesUpdated, the same path a server response takes. That path recomputes the
		// refresh label, the scheduled refresh and canDelete (from the saved total) after the
		// saved canDelete is read here.
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {

			canDelete = savedInstanceState.getBoolean(CAN_DELETE);

			ArrayList<SecureMessage> messageList = savedInstanceState.getParcelableArrayList("messageList");
			// An empty or missing saved list skips both the rebuild and the selection restore.
			if (messageList != null && !messageList.isEmpty()) {
				SecureMessage[] secureMessageArray = new SecureMessage[messageList.size()];
				SecureMessages secureMessages = new SecureMessages();
				secureMessages.setMessages(messageList.toArray(secureMessageArray));
				secureMessages.setTotalCount(savedInstanceState.getInt(MESSAGE_TOTAL_COUNT));
				onMessagesUpdated(secureMessages);

				// refresh detail pane
				FragmentManager fm = getSupportFragmentManager();
				MessageListFragment listFragment = (MessageListFragment) fm.findFragmentById(R.id.messages);
				if (listFragment != null) {
					// Passing true also requests the detail of the restored selection; a null or
					// unknown saved id makes changeSelection do nothing.
					listFragment.changeSelection(savedInstanceState.getString(SELECTED_MESSAGE_ID), true);
					// finally, scroll previously selected item into view
					listFragment.scrollToSelection();
				}
			}
			// Restored after the list so the title and the app-wide unread count set by
			// refreshUnreadCount reflect the saved value.
			unreadCount = savedInstanceState.getInt(UNREAD_COUNT);
			refreshUnreadCount(unreadCount);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(CAN_DELETE, canDelete);

		FragmentManager fm = getSupportFragmentManager();
		MessageListFragment listFragment = (MessageListFragment) fm.findFragmentById(R.id.messages);
		if (listFragment != null) {
			// The cast holds because getMsgList returns a newly built ArrayList copy of the
			// adapter's items.
			outState.putParcelableArrayList("messageList", (ArrayList<? extends Parcelable>) listFragment.getMsgList());
			outState.putInt(MESSAGE_TOTAL_COUNT, listFragment.getAvailableMsgTotal());
			outState.putString(SELECTED_MESSAGE_ID, listFragment.getSelectedMsgId());
		}
		outState.putInt(UNREAD_COUNT, unreadCount);
	}

	/**
	 * String resource of the mailbox name, used by setTitle.
	 */
	public abstract int getNameResourceId();

	public void setTitle() {
		// refreshUnreadCount later replaces this title with one that includes the unread count.
		getSupportActionBar().setTitle(getString(getNameResourceId()));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels the pending automatic refresh; nothing here reposts it, so automatic refreshing
		// resumes only after the next onMessagesUpdated.
		handler.removeCallbacks(refreshMailboxTask);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler = null;
		// A refresh triggered after destruction checks this flag and returns before touching
		// fragments or views.
		activityDestroyed = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// In single-pane mode only the inflated menu's own defaults apply; the block below
		// configures the action bar for two panes.
		getMenuInflater().inflate(R.menu.msg_menu, menu);

		if (AbstractMailboxActivity.dualPane) {
			MenuItem composeBtn = menu.findItem(R.id.msg_compose);
			composeBtn.setVisible(true);
			MenuItem replyBtn = menu.findItem(R.id.msg_ab_reply);
			// Reply and forward stay hidden until a message detail arrives and
			// onMessageDetailUpdated enables them.
			replyBtn.setVisible(false);
			MenuItem forwardBtn = menu.findItem(R.id.msg_ab_fwd);
			forwardBtn.setVisible(false);

			// Stored in the static field so onMessagesUpdated and the list fragment can enable or
			// disable delete later.
			deleteBtn = menu.findItem(R.id.msg_delete);
			deleteBtn.setVisible(showDeleteButton());
			// default to enabled if there are messages in the list
			deleteBtn.setEnabled(canDelete);
			MenuItem refreshBtn = menu.findItem(R.id.mailbox_refresh);
			refreshBtn.setVisible(true);
			// Keeps the refresh item visible when onPrepareOptionsMenu runs.
			canRefresh = true;
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs after every supportInvalidateOptionsMenu. In single-pane mode canReply, canForward
		// and canRefresh are never set true, so these three items stay hidden there.
		MenuItem replyBtn = menu.findItem(R.id.msg_ab_reply);
		MenuItem forwardBtn = menu.findItem(R.id.msg_ab_fwd);
		MenuItem refreshBtn = menu.findItem(R.id.mailbox_refresh);

		replyBtn.setVisible(canReply);
		forwardBtn.setVisible(canForward);
		refreshBtn.setVisible(canRefresh);

		return true;
	}

	@Override
	public void onBackPressedWithMenuDrawer() {
		// Returns to the provider list, clearing activities above it on the back stack, and closes
		// this screen.
		final Intent intent = ShowPracticeProvidersActivity.makeIntent(this, null);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		final int itemId = item.getItemId();
		if (itemId == R.id.msg_compose) {
			onMsgNewClicked();
		} else if (itemId == R.id.msg_ab_reply) {
			onMsgReplyClicked();
		} else if (itemId == R.id.msg_ab_fwd) {
			onMsgFwdClicked();
		} else if (itemId == R.id.msg_delete) {
			// Delete proceeds to the confirmation dialog only when the detail pane holds a
			// fragment with a loaded message.
			FragmentManager fm = getSupportFragmentManager();
			AbstractMessageDetailActivity.MessageDetailFragment detailFragment = (AbstractMessageDetailActivity.MessageDetailFragment) fm.findFragmentById(R.id.message_detail);
			if (detailFragment != null) {
				SecureMessage message = detailFragment.getMessage();
				if (message != null) {
					onMsgDeleteClicked();
				}
			}
		} else if (itemId == R.id.mailbox_refresh) {
			onMailboxRefreshCalled();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public boolean isDualPane() {
		return dualPane;
	}

	@Override
	public void onAttachmentDetailUpdated(final byte[] attachmentContents, final int pos) {
		FragmentManager fm = this.getSupportFragmentManager();
		AbstractMessageDetailActivity.MessageDetailFragment detailFragment;
		if (attachmentContents != null && pos > -1) {

			detailFragment = (AbstractMessageDetailActivity.MessageDetailFragment) fm.findFragmentById(R.id.message_detail);
			if (detailFragment == null) {
				return;
			}

			final SecureMessage message = detailFragment.getMessage();
			SecureMessage.Attachment[] attachments = message.getAttachments();

			if (attachments != null && pos > -1) {

				// pos must be a valid index into the message's attachment array.
				attachments[pos].setAttachmentContents(attachmentContents);
				SecureMessage.Attachment attachment = attachments[pos];

				SaveFileAsyncTask saveFileAsyncTask = new SaveFileAsyncTask(this);
				saveFileAsyncTask.execute(attachment);
			}
		}
	}

	@Override
	public void onMailboxRefreshCalled() {
		if (activityDestroyed) {
			return;
		}

		FragmentManager fm = this.getSupportFragmentManager();
		// Hides the refresh control while the request is in flight; onMessagesUpdated shows it
		// again. In dual-pane mode the flag takes effect the next time the menu is prepared.
		if (!dualPane) {
			refreshBtn.setVisibility(View.INVISIBLE);
		} else {
			canRefresh = false;
		}

		FragmentTransaction ft = fm.beginTransaction();
		// Removing the old responder before adding a new one under the same tag issues a fresh
		// request and keeps a single refresh responder.
		Fragment fragment = fm.findFragmentByTag("MailboxRefreshResponder");
		if (fragment != null) {
			ft.remove(fragment);
		}
		// The last update time in milliseconds since the epoch, as a decimal string; a getTime()
		// of 5000 is sent as "5000".
		String since = Long.toString(lastGetMoreMessages.getTime());
		fragment = MailboxRefreshResponderFragment.newInstance(since, getMailboxType());
		ft.add(fragment, "MailboxRefreshResponder");
		// Allowing state loss keeps this commit from throwing when it runs after the activity
		// state has been saved; in that case the transaction may not survive recreation.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onMsgListScrolledToEnd(int itemsInListCount) {

		if (readyToGetMore()) {
			// Set before the request goes out so further scroll events are ignored until
			// onMessagesUpdated clears it.
			waitingForResponse = true;
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment messageListResponder = fm.findFragmentByTag(MESSAGES_RESPONDER);
			if (messageListResponder != null) {
				ft.remove(messageListResponder);
			}

			messageListResponder = MessagesResponderFragment
					.newInstance(getMailboxType(), itemsInListCount, getMessagesPerPage(), "");
			ft.add(messageListResponder, MESSAGES_RESPONDER);
			ft.commit();
		}
	}

	/**
	 * True only with no request pending and at least 1000 ms since the last update. With an update
	 * at t=0 ms, a scroll at t=600 returns false and one at t=1200 returns true, provided the
	 * response has already cleared waitingForResponse.
	 */
	public boolean readyToGetMore() {
		Date now = new Date();
		long timeSinceLastGet = now.getTime() - lastGetMoreMessages.getTime();
		return !waitingForResponse && timeSinceLastGet >= WAIT_BETWEEN_GET_MORE;
	}

	public int getMessagesPerPage() {
		return MESSAGES_PER_PAGE;
	}

	@Override
	public void onMsgDetailRefresh(SecureMessage message) {
		FragmentManager fm = this.getSupportFragmentManager();
		if (!dualPane) {
			refreshBtn.setVisibility(View.INVISIBLE);
		} else {
			canRefresh = false;
		}

		FragmentTransaction ft = fm.beginTransaction();
		MessageDetailResponderFragment responder = (MessageDetailResponderFragment) fm.findFragmentByTag("MessageDetailResponder");
		if (responder != null) {
			ft.remove(responder);
		}
		responder = MessageDetailResponderFragment.newInstance(message.getId(), getMailboxType());
		ft.add(responder, "MessageDetailResponder");
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onMessagesUpdated(SecureMessages messages) {
		waitingForResponse = false;
		if (!dualPane) {
			refreshBtn.setVisibility(View.VISIBLE);
		} else {
			canRefresh = true;
		}
		// This one timestamp feeds the paging throttle, the next refresh's "since" value and the
		// label shown below.
		lastGetMoreMessages = new Date();
		String refreshFormat = getString(R.string.messageList_lastUpdated);
		String refreshString = Utils.formatMessageTimeZone(getApplicationContext(), Utils.getMemberTimeZone(getApplicationContext()),
				refreshFormat, lastGetMoreMessages);
		refreshTimeTxt.setText(refreshString);

		FragmentManager fm = getSupportFragmentManager();
		// The layout must contain a MessageListFragment under R.id.messages for this call to
		// succeed.
		MessageListFragment listFragment = (MessageListFragment) fm.findFragmentById(R.id.messages);
		listFragment.updateMessagesList(messages);

		MessageDetailResponderFragment responder = (MessageDetailResponderFragment) fm.findFragmentByTag("MessageDetailResponder");
		if (responder != null) {
			responder.resetRequestStatus();
		}

		// Removing before posting keeps a single pending refresh, so each update pushes the next
		// automatic refresh a full interval out.
		handler.removeCallbacks(refreshMailboxTask);
		handler.postDelayed(refreshMailboxTask, getMailboxRefreshInterval());

		// Based on the server's total rather than the number of rows held locally.
		canDelete = (messages.getTotalCount() > 0);
		if (deleteBtn != null) {
			deleteBtn.setEnabled(canDelete);
		}
	}

	/**
	 * Delay before the next automatic refresh; subclasses may override it.
	 */
	protected long getMailboxRefreshInterval() {
		return MAILBOX_REFRESH_INTERVAL;
	}

	/**
	 * Posted on handler by onMessagesUpdated and removed in onPause; each run starts a mailbox
	 * refresh.
	 */
	private final Runnable refreshMailboxTask = new Runnable() {
		@Override
		public void run() {
			onMailboxRefreshCalled();
		}
	};

	/**
	 * Read only in dual-pane mode, when the delete action-bar item is set up.
	 */
	protected abstract boolean showDeleteButton();

	protected int getUnreadCount() {
		return unreadCount;
	}

	/**
	 * Writes the count to the MemberAppData singleton, retitles the action bar with it and
	 * invalidates the menu so the visibility flags are reapplied.
	 */
	protected void refreshUnreadCount(int newUnreadCount) {
		unreadCount = newUnreadCount;
		MemberAppData.getInstance().setUnreadCount(unreadCount);
		String titleFormat = getString(R.string.messageList_title_inboxWithUnreadCount);
		String titleString = Utils.formatMessage(this, titleFormat, unreadCount);
		getSupportActionBar().setTitle(titleString);
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onMessageDetailUpdated(SecureMessage message) {
		canForward = false;
		canReply = false;
		canRefresh = false;

		if (dualPane) {
			canRefresh = true;
			if (!message.hasCost()) {
				canForward = true;
				if (message.canReply()) {
					canReply = true;
				}
			}
			supportInvalidateOptionsMenu();
		} else {
			refreshBtn.setVisibility(View.VISIBLE);
		}

		FragmentManager fm = getSupportFragmentManager();
		MessageListFragment listFragment = (MessageListFragment) fm.findFragmentById(R.id.messages);
		if (dualPane) {
			// Dual-pane mode renders the detail in place. Single-pane mode starts the detail
			// activity with the loaded list, the message, its one-based index and the server
			// total, and onActivityResult handles what comes back.
			MessageUtils.showMessageDetails(fm, R.id.message_detail, message, getMailboxType());
		} else {
			Intent intent = getMessageDetailIntent();
			intent.putParcelableArrayListExtra("messageList", (ArrayList<? extends Parcelable>) listFragment.getMsgList());
			intent.putExtra("message", message);
			int msgIndex = listFragment.getSelectedMsgIndex();
			intent.putExtra("msgIndex", msgIndex);
			int msgTotal = listFragment.getAvailableMsgTotal();
			intent.putExtra("msgTotal", msgTotal);

			startActivityForResult(intent, REQ_DETAIL_BY_MAILBOX);
		}
		// The message is marked read in both pane modes.
		MessageUtils.markMessageAsRead(fm, message, this, false);
	}

	/**
	 * Subclasses name the detail activity that single-pane mode starts.
	 */
	protected abstract Intent getMessageDetailIntent();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_DETAIL_BY_MAILBOX && data != null) {
			Bundle resultArgs = data.getExtras();
			String[] readMsgIds = resultArgs.getStringArray("readMsgIds");
			batchMsgStatusChange(readMsgIds, MessageStatusChange.READ);

			String[] repliedMsgIds = resultArgs.getStringArray("repliedMsgIds");
			batchMsgStatusChange(repliedMsgIds, MessageStatusChange.REPLIED);

			String deletedMsgId = resultArgs.getString("deletedMsgId");
			// update selection
			FragmentManager fm = getSupportFragmentManager();
			MessageListFragment listFragment = (MessageListFragment) fm.findFragmentById(R.id.messages);
			// Selecting the deleted message first, without fetching its detail, makes it the
			// current selection; the DELETED change below then removes it, and in dual-pane mode
			// selects a neighbour.
			listFragment.changeSelection(deletedMsgId, false);

			// Only READ changes the unread count, so passing true here changes nothing else for a
			// deletion.
			onMessageStatusChanged(deletedMsgId, MessageStatusChange.DELETED, true);

		}
	}

	private void batchMsgStatusChange(String[] changedMsgIds, MessageStatusChange changeType) {
		// Each id is applied one at a time; for READ that decrements the unread count once per id.
		for (String id : changedMsgIds) {
			onMessageStatusChanged(id, changeType, true);
		}
	}

	@Override
	public void onMessageStatusChanged(String persistentId, MessageStatusChange changeType, boolean bUpdateCount) {
		FragmentManager fm = getSupportFragmentManager();
		MessageListFragment listFragment = (MessageListFragment) fm.findFragmentById(R.id.messages);
		listFragment.applyMessageStatusChange(persistentId, changeType);
		if (bUpdateCount) {
			if (changeType.equals(OnMessageStatusChangedListener.MessageStatusChange.READ)) {
				int newUnreadCount = unreadCount - 1;
				if (newUnreadCount < 0) {
					newUnreadCount = 0;
				}
				refreshUnreadCount(newUnreadCount);
			}
		}
	}

	@Override
	public void onMsgDeleteClicked() {

		CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
		params.buildTwoButtonDialog(getString(R.string.readMessage_confirmDelete_message), R.string.misc_delete, R.string.misc_cancel, false);

		CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {

			@Override
			public void onPositiveClick(int id) {
				onMsgDeleteConfirmed();
			}

			@Override
			public void onNegativeClick(int id) {
			}
		};
		CustomAlertDialogFragment.showDialog(this, "ConfirmDeleteDialog", params, listener);
	}

	@Override
	public void onMsgDeleteConfirmed() {
		FragmentManager fm = getSupportFragmentManager();
		AbstractMessageDetailActivity.MessageDetailFragment detailFragment = (AbstractMessageDetailActivity.MessageDetailFragment) fm.findFragmentById(R.id.message_detail);
		if (detailFragment != null) {
			SecureMessage message = detailFragment.getMessage();
			if (message != null) {
				FragmentTransaction ft = fm.beginTransaction();
				MessageDeleteResponderFragment responder = (MessageDeleteResponderFragment) fm.findFragmentByTag("MessageDeleteResponder");
				if (responder != null) {
					ft.remove(responder);
				}
				responder = MessageDeleteResponderFragment.newInstance(message, getMailboxType());
				ft.add(responder, "MessageDeleteResponder");
				ft.commit();
			}
		}
	}

	@Override
	public void onMsgNewClicked() {
		// Opens the compose screen with the current mailbox type and dualPane set to false.
		Intent intent = new Intent(this, NewMessageActivity.class);
		intent.putExtra("dualPane", false);
		intent.putExtra("mailboxType", getMailboxType());
		startActivity(intent);
	}

	public void onMsgReplyClicked() {
		startReplyOrForward(SecureMessage.ActionType.Reply);
	}

	public void onMsgFwdClicked() {
		startReplyOrForward(SecureMessage.ActionType.Forward);
	}

	/**
	 * Both reply and forward read the message currently in the detail pane and do nothing when
	 * none is loaded; MessageUtils builds the compose intent for the given action.
	 */
	private void startReplyOrForward(Parcelable actionType) {
		FragmentManager fm = getSupportFragmentManager();
		AbstractMessageDetailActivity.MessageDetailFragment detailFragment = (AbstractMessageDetailActivity.MessageDetailFragment) fm.findFragmentById(R.id.message_detail);
		if (detailFragment != null) {
			SecureMessage srcMsg = detailFragment.getMessage();
			if (srcMsg != null) {
				Intent intent = MessageUtils.getNewMessageIntentForReplyOrForward(this, srcMsg, actionType, getMailboxType());
				startActivity(intent);
			}
		}
	}

	/**
	 * Sent with every list, refresh, detail and delete request and passed to the compose screens.
	 */
	public abstract MessageConstants.MailboxType getMailboxType();

	/**
	 * Called once by MessageListFragment.onActivityCreated with the row layout and the id of its
	 * name text view.
	 */
	public abstract MessageListAdapter newMessageListAdapter(MessageListFragment fragment, int messageLayoutId, int textViewId);

	/**
	 * Shows the loaded messages and tracks the selection by persistent id plus list position. It
	 * reads the activity's static panes and delete item and reports scroll-to-end and selection
	 * changes back through the activity's listener interfaces.
	 */
	public static class MessageListFragment extends ListFragment implements AbsListView.OnScrollListener {

		protected static final String LOG_TAG = MessageListFragment.class.getName();

		/**
		 * Index of the checked row, or -1 for none; the adapter compares it with each row position
		 * to choose the selected background.
		 */
		int currentCheckPosition = -1;
		private View footer;
		/**
		 * Counts updates that carried at least one message.
		 */
		private int pageTotal = 0;
		/**
		 * Server-side total from the latest update; onScroll stops asking for more once the loaded
		 * rows reach it.
		 */
		private int availableMsgTotal = 0;
		/**
		 * Persistent id of the selected message, or null when nothing is selected.
		 */
		private String selectedMsgId = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			LogUtil.d(LOG_TAG, "onActivityCreated");
			super.onActivityCreated(savedInstanceState);
			final AbstractMailboxActivity activity = (AbstractMailboxActivity) this.getActivity();
			MessageListAdapter adapter = activity.newMessageListAdapter(this, R.layout.message_in_list, R.id.message_name);

			if (savedInstanceState != null) {
				selectedMsgId = savedInstanceState.getString("selectedMsgId");
				// Falls back to 0 when the key is missing.
				currentCheckPosition = savedInstanceState.getInt("curChoice", 0);
			}

			footer = activity.getLayoutInflater().inflate(R.layout.mailbox_footer, null);

			ListView lv = getListView();
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			// The footer is added as a non-selectable row after the messages, so it sits at
			// position adapter.getCount() in the list.
			lv.addFooterView(footer, null, false);
			lv.setOnScrollListener(this);
			lv.setDivider(getActivity().getResources().getDrawable(R.color.color_list_divider_gray));
			lv.setDividerHeight(1);

			setListAdapter(adapter);

			// The create-message button exists only in some layouts.
			final Button btnCreateMessage = (Button) activity.findViewById(R.id.btn_create_message);
			if (btnCreateMessage != null) {
				View.OnClickListener click = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						activity.onMsgNewClicked();
					}
				};
				btnCreateMessage.setOnClickListener(click);
			}
		}

		@Override
		public void onSaveInstanceState(Bundle state) {
			super.onSaveInstanceState(state);
			state.putString("selectedMsgId", selectedMsgId);
			state.putInt("curChoice", currentCheckPosition);
		}

		/**
		 * Fills an empty adapter. It merges the batch, shows or hides the footer's no-messages
		 * prompt and the two panes, and in dual-pane mode selects the first message and requests
		 * its detail.
		 */
		public void initMailbox(SecureMessages messages) {

			LogUtil.d(LOG_TAG, "initMailbox");

			@SuppressWarnings("unchecked")
			ArrayAdapter<SecureMessage> messagesAdapter = (ArrayAdapter<SecureMessage>) getListAdapter();

			// An empty batch does not count as a page.
			if (messages.getMessages().length > 0) {
				pageTotal++;
			}

			// Turning off per-change notification lets the merge add and remove many items with a
			// single redraw afterwards.
			messagesAdapter.setNotifyOnChange(false);

			mergeMessages(messages);
			messagesAdapter.notifyDataSetChanged();

			// ensure that the footer displays properly
			final ListView lv = getListView();
			TextView footerNoMsgPrompt = (TextView) footer.findViewById(R.id.no_messages_prompt);

			// No messages: the prompt is shown, the empty pane replaces the detail pane and delete
			// is disabled.
			if (messagesAdapter == null || messagesAdapter.getCount() <= 0) {
				// no messages
				footerNoMsgPrompt.setVisibility(View.VISIBLE);
				footerNoMsgPrompt.setBackgroundResource(R.color.color_pane_background);

				if (messageEmptyPane != null) {
					messageEmptyPane.setVisibility(View.VISIBLE);
				}

				if (messageDetailPane != null) {
					messageDetailPane.setVisibility(View.GONE);
				}

				if (deleteBtn != null) {
					deleteBtn.setEnabled(false);
				}

			} else {
				footerNoMsgPrompt.setVisibility(View.GONE);
				if (deleteBtn != null) {
					deleteBtn.setEnabled(true);
				}
			}

			final AbstractMailboxActivity activity = (AbstractMailboxActivity) this.getActivity();
			if (activity.isDualPane()) {
				// reset the selection
				currentCheckPosition = -1;

				if (messagesAdapter == null || messagesAdapter.getCount() <= 0) {
					// no messages
					if (messageEmptyPane != null) {
						messageEmptyPane.setVisibility(View.VISIBLE);
					}

					if (messageDetailPane != null) {
						messageDetailPane.setVisibility(View.GONE);
					}

					if (deleteBtn != null) {
						deleteBtn.setEnabled(false);
					}
				} else {
					if (messageEmptyPane != null) {
						messageEmptyPane.setVisibility(View.GONE);
					}

					if (messageDetailPane != null) {
						messageDetailPane.setVisibility(View.VISIBLE);
					}
					if (deleteBtn != null) {
						deleteBtn.setEnabled(true);
					}
					// The merge sorts the adapter, so item 0 is the first message in comparator
					// order.
					SecureMessage message = messagesAdapter.getItem(0);
					if (message != null) {
						currentCheckPosition = 0;
						selectedMsgId = message.getId().getPersistentId();
					}

					// Highlights the first visible row view directly; it is null when no row has
					// been laid out yet.
					final View firstMsgInList = lv.getChildAt(0);
					if (firstMsgInList != null) {
						firstMsgInList.setBackgroundResource(R.drawable.bg_mailbox_selected);
					}

					// load the details of the first message in the list
					if (message != null) {
						OnMsgDetailRefreshListener listener = (OnMsgDetailRefreshListener) getActivity();
						// The first message's detail is requested at once so the detail pane is
						// filled.
						listener.onMsgDetailRefresh(message);
					}
				}
			}

		}

		/**
		 * Stores the server total. An empty adapter goes through initMailbox. Otherwise the scroll
		 * position is kept: the top visible message's id and pixel offset are recorded, the batch
		 * is merged and sorted, and that message is put back at the same offset. If it was at
		 * position 5 with offset -12 and three newer messages sort above it,
		 * setSelectionFromTop(8, -12) leaves the view still.
		 */
		public void updateMessagesList(SecureMessages messages) {

			availableMsgTotal = messages.getTotalCount();
			String selectedMsgId = this.selectedMsgId;

			@SuppressWarnings("unchecked")
			ArrayAdapter<SecureMessage> messagesAdapter = (ArrayAdapter<SecureMessage>) getListAdapter();

			if (messagesAdapter.getCount() == 0) {
				initMailbox(messages);
			} else {
				if (messages.getMessages().length > 0) {
					pageTotal++;
				}
				final ListView listView = getListView();

				int topVisibleMsgPos = listView.getFirstVisiblePosition();
				String topVisibleMessageId = messagesAdapter.getItem(topVisibleMsgPos).getId().getPersistentId();

				View view = listView.getChildAt(0);
				int offset = (view == null) ? 0 : view.getTop();

				messagesAdapter.setNotifyOnChange(false);

				String newSelection = mergeMessages(messages);
				messagesAdapter.notifyDataSetChanged();

				int savedItemPos = findListItem(topVisibleMessageId);
				listView.setSelectionFromTop(savedItemPos, offset);

				AbstractMailboxActivity activity = (AbstractMailboxActivity) this.getActivity();
				if (activity.isDualPane()) {
					// In dual-pane mode every update reselects the merge's result, either the
					// unchanged selection or a deleted selection's neighbour, and requests its
					// detail again.
					changeSelection(newSelection, activity.isDualPane());
				}
			}
		}

		/**
		 * Returns null outside 0..count-1, such as the -1 that findListItem gives for an unknown
		 * id.
		 */
		public SecureMessage getListItem(int itemPos) {
			@SuppressWarnings("unchecked")
			ArrayAdapter<SecureMessage> adapter = (ArrayAdapter<SecureMessage>) getListAdapter();
			SecureMessage message = null;
			if (itemPos > -1 && itemPos <= adapter.getCount() - 1) {
				message = adapter.getItem(itemPos);
			}

			return message;
		}

		public SecureMessage getListItem(String persistentId) {
			int itemPos = findListItem(persistentId);
			return getListItem(itemPos);
		}

		/**
		 * Unknown ids are ignored. READ clears the unread flag, REPLIED sets the replied flag and
		 * DELETED removes the row, moving the selection to a neighbour in dual-pane mode. The
		 * footer, panes and delete item are then updated as in initMailbox.
		 */
		public void applyMessageStatusChange(String persistentId, MessageStatusChange changeType) {
			int itemPos = findListItem(persistentId);
			if (itemPos > -1) {
				SecureMessage message = null;
				@SuppressWarnings("unchecked")
				ArrayAdapter<SecureMessage> adapter = (ArrayAdapter<SecureMessage>) getListAdapter();

				if (changeType == MessageStatusChange.READ) {
					message = adapter.getItem(itemPos);
					message.setIsUnread(false);
				} else if (changeType == MessageStatusChange.REPLIED) {
					message = adapter.getItem(itemPos);
					message.setIsReplied(true);
				} else if (OnMessageStatusChangedListener.MessageStatusChange.DELETED == changeType) {
					// find next message to go to, or find previous one to go to
					String newSelection = getNewSelectionOnDelete(itemPos);
					adapter.remove(adapter.getItem(itemPos));

					AbstractMailboxActivity activity = (AbstractMailboxActivity) this.getActivity();
					if (activity.isDualPane()) {
						changeSelection(newSelection, activity.isDualPane());
					}
				}

				// Also needed after in-place flag changes, so the rows redraw with their new
				// icons.
				adapter.notifyDataSetChanged();

				// ensure that the footer displays properly
				TextView footerNoMsgPrompt = (TextView) footer.findViewById(R.id.no_messages_prompt);

				if (adapter == null || adapter.getCount() <= 0) {
					// no messages
					footerNoMsgPrompt.setVisibility(View.VISIBLE);
					footerNoMsgPrompt.setBackgroundResource(R.color.color_pane_background);

					if (messageEmptyPane != null) {
						messageEmptyPane.setVisibility(View.VISIBLE);
					}

					if (messageDetailPane != null) {
						messageDetailPane.setVisibility(View.GONE);
					}

					if (deleteBtn != null) {
						deleteBtn.setEnabled(false);
					}
				} else {
					footerNoMsgPrompt.setVisibility(View.GONE);
					if (deleteBtn != null) {
						deleteBtn.setEnabled(true);
					}
				}
			}
		}

		/**
		 * For each incoming message: a known one that is deleted is removed, and if it was
		 * selected its neighbour becomes the selection. A known one that is not deleted is
		 * replaced by the new copy, and an unknown one that is not deleted is added. Unknown
		 * deleted messages are skipped. For example, with [A,B,C], B selected and B arriving
		 * deleted, the result is [A,C] with C selected.
		 */
		public String mergeMessages(SecureMessages messages) {

			// Starts as the current selection. When the selected message arrives deleted, it is
			// replaced with that message's neighbour.
			String newSelection = this.selectedMsgId;

			@SuppressWarnings("unchecked")
			ArrayAdapter<SecureMessage> adapter = (ArrayAdapter<SecureMessage>) getListAdapter();
			for (SecureMessage message : messages.getMessages()) {
				int existingItemPos = findListItem(message.getId().getPersistentId());
				if (existingItemPos > -1) {
					if (message.isDeleted()) {
						if (message.getId().getPersistentId().equals(newSelection)) {
							newSelection = getNewSelectionOnDelete(existingItemPos);
						}
						adapter.remove(adapter.getItem(existingItemPos));
					} else {
						adapter.remove(adapter.getItem(existingItemPos));
						adapter.add(message);
					}
				} else if (!message.isDeleted()) {
					adapter.add(message);
				}
			}
			Comparator<SecureMessage> comparator = new SecureMessage.MessageComparator();
			// Replacements and additions land at the end, so sorting restores comparator order
			// regardless of arrival order.
			adapter.sort(comparator);

			return newSelection;
		}

		/**
		 * Linear scan by persistent id, returning -1 when the id is absent; a null id never
		 * matches.
		 */
		public int findListItem(String persistentId) {
			@SuppressWarnings("unchecked")
			ArrayAdapter<SecureMessage> adapter = (ArrayAdapter<SecureMessage>) getListAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                SecureMessage message = adapter.getItem(i);
                if (message.getId().getPersistentId().equals(persistentId)) {
                    return i;
                }
            }
			return -1;
		}

		@Override
		public void onListItemClick(ListView lv, View v, int position, long id) {

			@SuppressWarnings("unchecked")
			ArrayAdapter<SecureMessage> adapter = (ArrayAdapter<SecureMessage>) getListAdapter();
			if (position != adapter.getCount()) {

				SecureMessage message = adapter.getItem(position);
				String messageId = message.getId().getPersistentId();
				if (messageId != null) {
					currentCheckPosition = position;
					changeSelection(messageId, true);
				}
			}
			// Redraws rows so getView applies the background that matches currentCheckPosition.
			adapter.notifyDataSetChanged();
		}

		/**
		 * Chooses the message after the deleted index, else the one before, else null. With three
		 * items (last index 2), deleting 0 gives item 1, deleting 2 gives item 1, and deleting the
		 * only item gives null.
		 */
		public String getNewSelectionOnDelete(int deletedItemIndex) {
			String newSelection = null;

			MessageListAdapter adapter = (MessageListAdapter) getListAdapter();
			if (deletedItemIndex < adapter.getLastIndex()) {
				SecureMessage messageToSelect = (SecureMessage) adapter.getItem(deletedItemIndex + 1);
				if (messageToSelect != null) {
					newSelection = messageToSelect.getId().getPersistentId();
				}
			} else if (deletedItemIndex != 0) {
				SecureMessage messageToSelect = (SecureMessage) adapter.getItem(deletedItemIndex - 1);
				if (messageToSelect != null) {
					newSelection = messageToSelect.getId().getPersistentId();
				}
			}

			return newSelection;
		}

		/**
		 * Gives the old selection's row its stripe background back, and in dual-pane mode marks
		 * the new selection's row. Only rows on screen have child views: with the first visible
		 * position at 10, position 12 is child 2, and off-screen rows get their background when
		 * getView next binds them.
		 */
		public void changeHighlight(String oldSelectedMsgId) {

			ListView listView = getListView();
			if (listView != null) {
				// change over highlight bg resource for previously selected item
				int oldPos = findListItem(oldSelectedMsgId);
				if (oldPos > -1) {
					View oldSelectedMsg = listView.getChildAt(oldPos - listView.getFirstVisiblePosition());
					if (oldSelectedMsg != null) {
						MessageListAdapter adapter = (MessageListAdapter) getListAdapter();
						adapter.setMsgBgResource(oldSelectedMsg, oldPos);
					}
				}

				AbstractMailboxActivity activity = (AbstractMailboxActivity) getActivity();
				if (activity.isDualPane()) {
					// change over highlight bg resource for current selected item
					int position = findListItem(selectedMsgId);
					if (position > -1) {
						View msgInList = listView.getChildAt(position - listView.getFirstVisiblePosition());
						if (msgInList != null) {
							msgInList.setBackgroundResource(R.drawable.bg_mailbox_selected);
						}
					}
				}

			}
		}

		/**
		 * Does nothing when the id is not in the list, including null. Otherwise it records the
		 * new position and id, moves the highlight, and fetches the detail when getMsgDetail is
		 * true.
		 */
		public void changeSelection(String newSelectionId, boolean getMsgDetail) {

			@SuppressWarnings("unchecked")
			ArrayAdapter<SecureMessage> adapter = (ArrayAdapter<SecureMessage>) getListAdapter();

			int newSelectionPos = findListItem(newSelectionId);
			if (newSelectionPos >= 0 && newSelectionPos <= adapter.getCount() - 1) {

				String oldSelectedMsgId = selectedMsgId;

				SecureMessage message = adapter.getItem(newSelectionPos);

				OnMsgDetailRefreshListener listener = (OnMsgDetailRefreshListener) getActivity();
				if (message != null) {
					currentCheckPosition = newSelectionPos;
					selectedMsgId = message.getId().getPersistentId();
					changeHighlight(oldSelectedMsgId);
					if (getMsgDetail) {
						listener.onMsgDetailRefresh(message);
					}
				} else {
					// fall back to the first message in the list
					message = (SecureMessage) adapter.getItem(0);
					if (message != null) {
						currentCheckPosition = 0;
						selectedMsgId = message.getId().getPersistentId();
						changeHighlight(oldSelectedMsgId);
						if (getMsgDetail) {
							listener.onMsgDetailRefresh(message);
						}
					} else {
						currentCheckPosition = -1;
						selectedMsgId = null;
					}
				}

			}
		}

		public void scrollToSelection() {
			final ListView listView = getListView();

			// Scrolls to the stored check position, which is -1 when nothing is selected.
			listView.smoothScrollToPosition(currentCheckPosition);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// totalItemCount includes the footer, and more than one row means at least one
			// message. With 30 messages loaded the count is 31, so a server total of 30 sends no
			// request and a total of 45 asks for more, passing 30, the adapter count without the
			// footer.
			if (totalItemCount > 1) {
				if ((totalItemCount <= availableMsgTotal) && ((firstVisibleItem + visibleItemCount) >= (totalItemCount))) {
					OnMsgListScrollToEndListener listener = (OnMsgListScrollToEndListener) getActivity();
					listener.onMsgListScrolledToEnd(getListAdapter().getCount());
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public int getPageTotal() {
			return pageTotal;
		}

		public String getSelectedMsgId() {
			return selectedMsgId;
		}

		/**
		 * No selection gives -1 + 1 = 0; the message at position 4 gives 5.
		 */
		public int getSelectedMsgIndex() {
			// convert the zero based list position of the selected message to a one based index
			int msgIndex = findListItem(selectedMsgId);
			msgIndex += 1;
			return msgIndex;
		}

		public int getAvailableMsgTotal() {
			return availableMsgTotal;
		}

		public SecureMessage getSelectedMsg() {
			return getListItem(selectedMsgId);
		}

		public List<SecureMessage> getMsgList() {
			// Returns a new list, so later changes to the adapter do not affect the copy handed to
			// saved state or to the detail intent.
			MessageListAdapter adapter = (MessageListAdapter) getListAdapter();
			return adapter.getMsgList();
		}

		/**
		 * Null when the id is unknown or the message is first in the list.
		 */
		public Identity getPreviousMsgId(String currentMsgId) {
			Identity identity = null;
			int currentMsgPos = findListItem(currentMsgId);
			if (currentMsgPos >= 1) {
				SecureMessage previousMsg = getListItem(currentMsgPos - 1);
				if (previousMsg != null) {
					identity = previousMsg.getId();
				}
			}
			return identity;
		}

		/**
		 * Null when the id is unknown or the message is last in the list.
		 */
		public Identity getNextMsgId(String currentMsgId) {
			Identity identity = null;
			int currentMsgPos = findListItem(currentMsgId);
			if (currentMsgPos >= 0 && currentMsgPos < (getListAdapter().getCount() - 1)) {
				SecureMessage nextMsg = getListItem(currentMsgPos + 1);
				if (nextMsg != null) {
					identity = nextMsg.getId();
				}
			}
			return identity;
		}

	}

	/**
	 * Writes an attachment's file on a worker thread and then opens it on the main thread. The
	 * attachment field carries the item from doInBackground to onPostExecute, and only the first
	 * argument is used.
	 */
	public class SaveFileAsyncTask extends AsyncTask<SecureMessage.Attachment, Integer, String> {

		SecureMessage.Attachment attachment;
		Context context;

		public SaveFileAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(SecureMessage.Attachment... attachments) {
			attachment = attachments[0];
			MessageUtils.createAttachmentFile(attachment);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Opening runs only after the file has been created in doInBackground.
			MessageUtils.viewAttachment(context, attachment);
		}
	}

	/**
	 * Binds message rows: background, status icon, on-behalf-of line, subject, time, attachment
	 * clip, HTML preview and the name text supplied by the subclass.
	 */
	public static abstract class MessageListAdapter extends ArrayAdapter<SecureMessage> {

		static final int UNREAD = 0;
		static final int READ = 1;
		static final int NOCOST = 0;
		static final int COST = 1;
		static final int UNREPLIED = 0;
		static final int REPLIED = 1;
		/**
		 * Icon table indexed [read][replied][cost], with all eight combinations filled below; for
		 * example a read, replied message with cost maps to ic_list_read_costreplied. Unread
		 * messages use an unread icon whatever their replied state.
		 */
		static final int[][][] msgIconResourceId = new int[2][2][2];

		static {
			msgIconResourceId[UNREAD][UNREPLIED][NOCOST] = R.drawable.ic_list_unread;
			msgIconResourceId[UNREAD][UNREPLIED][COST] = R.drawable.ic_list_unread_cost;
			msgIconResourceId[READ][UNREPLIED][NOCOST] = R.drawable.ic_list_read;
			msgIconResourceId[READ][UNREPLIED][COST] = R.drawable.ic_list_read_cost;
			msgIconResourceId[READ][REPLIED][NOCOST] = R.drawable.ic_list_read_replied;
			msgIconResourceId[READ][REPLIED][COST] = R.drawable.ic_list_read_costreplied;
			msgIconResourceId[UNREAD][REPLIED][NOCOST] = R.drawable.ic_list_unread;
			msgIconResourceId[UNREAD][REPLIED][COST] = R.drawable.ic_list_unread;
		}

		/**
		 * Used for string lookup and for reading currentCheckPosition when choosing a row's
		 * background.
		 */
		MessageListFragment fragment;

		public MessageListAdapter(MessageListFragment fragment, int messageLayoutId, int textViewId) {
			// Takes its context from the fragment's activity, so the fragment must be attached
			// when the adapter is built.
			super(fragment.getActivity(), messageLayoutId, textViewId);
			this.fragment = fragment;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The superclass binds the name view with the item's default text; getListItemText
			// overwrites it at the end.
			View messageInList = super.getView(position, convertView, parent);
			SecureMessage message = getItem(position);
			if (message != null) {
				ImageView paperclipImage = (ImageView) messageInList.findViewById(R.id.paperclip);

				setMsgBgResource(messageInList, position);
				// set icon
				ImageView messageIconView = (ImageView) messageInList.findViewById(R.id.envelope);
				messageIconView.setImageResource(getMessageIconResource(message));

				String nameFormat = fragment.getString(R.string.format_name_withoutMiddleInitial);

				TextView onBehalfText = (TextView) messageInList.findViewById(R.id.on_behalf_of);
				Contact onBehalfOf = message.getOnBehalfOf();
				if (onBehalfOf == null) {
					onBehalfText.setVisibility(View.GONE);
				} else {
					// First and last name formatted with the supported locale, then inserted into
					// the sent-on-behalf-of message.
					String onBehalfName = String
							.format(Utils.getSupportedLocale(getContext()), nameFormat, onBehalfOf.getFirstName(), onBehalfOf.getLastName());
					String onBehalfFormat = fragment.getString(R.string.messageList_sentOnBehalfOf);
					String onBehalfString = Utils.formatMessage(getContext(), onBehalfFormat, onBehalfName);
					onBehalfText.setText(onBehalfString);
					onBehalfText.setVisibility(View.VISIBLE);
				}

				TextView subjectTv = (TextView) messageInList.findViewById(R.id.subject);
				String subjectString = message.getSubject();
				subjectTv.setText(subjectString);

				TextView timestampText = (TextView) messageInList.findViewById(R.id.timestamp);
				long timestamp = message.getTimestamp();
				// The date format resource is picked from the timestamp, and the time is rendered
				// in the member's time zone.
				int dateFormatResId = Utils.getSmartDateFormatResId(timestamp);
				String dateFormatString = fragment.getString(dateFormatResId);
				String dateString = Utils.formatMessageTimeZone(getContext(), Utils.getMemberTimeZone(getContext()), dateFormatString, timestamp);
				timestampText.setText(dateString);

				if (message.getAttachmentCount() > 0) {
					paperclipImage.setVisibility(View.VISIBLE);
				} else {
					paperclipImage.setVisibility(View.GONE);
				}

				TextView previewTv = (TextView) messageInList.findViewById(R.id.preview);
				// The body preview is parsed as HTML, so markup shows as styling.
				Spanned result = Utils.fromHtml(message.getBodyPreview());

				previewTv.setText(result);

				// The final row background depends only on whether this row's position matches the
				// fragment's checked position.
				if (fragment.currentCheckPosition == position) {
					messageInList.setBackgroundResource(R.drawable.bg_provider_selected);
				} else {
					messageInList.setBackgroundResource(R.drawable.bg_provider_unselected);
				}

				TextView messageNameTv = (TextView) messageInList.findViewById(R.id.message_name);
				messageNameTv.setText(getListItemText(message));
			}
			return messageInList;
		}

		private int getMessageIconResource(SecureMessage message) {

			// Maps the three booleans to 0/1 table indices.
			int read = message.isUnread() ? UNREAD : READ;
			int replied = message.isReplied() ? REPLIED : UNREPLIED;
			int cost = message.hasCost() ? COST : NOCOST;

			return msgIconResourceId[read][replied][cost];
		}

		public void setMsgBgResource(View view, int position) {
			// Tests the low bit: position 4 gets stripe 1 and position 7 gets stripe 2.
			if ((position & 1) == 0) {
				view.setBackgroundResource(R.color.color_msg_list_stripe_1);
			} else {
				view.setBackgroundResource(R.color.color_msg_list_stripe_2);
			}
		}

		public int getLastIndex() {
			// -1 for an empty adapter.
			return getCount() - 1;
		}

		public List<SecureMessage> getMsgList() {
			List<SecureMessage> msgList = new ArrayList<SecureMessage>();
			for (int i = 0; i < getCount(); i++) {
				msgList.add(getItem(i));
			}
			return msgList;
		}

		/**
		 * Subclasses supply the text shown in the row's name view.
		 */
		protected abstract String getListItemText(SecureMessage message);

	}

}
