package com.taldavo.android.member.activity.messages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.contacts.Contact;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.fragment.AttachmentResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.fragment.MessageDeleteResponderFragment;
import com.taldavo.android.member.fragment.MessageDetailResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.MessageConstants;
import com.taldavo.android.member.util.MessageUtils;
import com.taldavo.android.member.util.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * The {@link AbstractMessageDetailActivity} provides a base class for viewing message details.  This class provides common functionality for
 * viewing message details, encapsulated into {@link AbstractMessageDetailActivity.MessageDetailFragment}
 */
public abstract class AbstractMessageDetailActivity extends BaseApplicationFragmentActivity implements OnMsgDeleteClickListener,
        OnMsgDeleteConfirmListener, OnMsgReplyFwdClickListener, MessageDetailResponderFragment.OnMessageDetailUpdatedListener,
        OnMessageStatusChangedListener, AttachmentResponderFragment.OnMessageAttachmentUpdatedListener {

    private static final String LOG_TAG = AbstractMessageDetailActivity.class.getName();

    /**
     * Request code for the reply activity. onActivityResult matches on it to collect the replied
     * message id.
     */
    public static final int REQ_NEW_MSG_BY_DETAIL = 12;

    /**
     * The {@link AbstractMessageDetailActivity.MessageDetailFragment} displays details for a given {@link SecureMessage}.  The message should be
     * provided in the creation arguments.
     */
    public static abstract class MessageDetailFragment extends TrackingFragment implements View.OnClickListener {

        /**
         * Capacity, in bytes, of a gigabyte.
         */
        private static final int GB = 1000 * 1000 * 1000;
        /**
         * Capacity, in bytes, of a megabyte.
         */
        private static final int MB = 1000 * 1000;
        /**
         * Capacity, in bytes, of a kilobyte.
         */
        private static final int KB = 1000;
        /**
         * The {@link SecureMessage} displayed by this fragment.
         */
        protected SecureMessage message;
        /**
         * A reference to the hosting activity.
         */
        protected FragmentActivity activity;

        /*
         * (non-Javadoc)
         *
         * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            this.activity = (FragmentActivity) activity;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // Save message
            outState.putParcelable("message", message);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
         */
        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View messageDetailView;

            // Root
            if (container == null) {
                // Without a container this fragment has no UI, so no message is read and no view
                // is built.
                messageDetailView = null;
            } else {
                // Initialize from state/extras
                if (savedInstanceState == null) {
                    // Saved state takes precedence over the creation arguments, so a recreated
                    // fragment shows the message it last held. That may differ from the one it was
                    // created with.
                    message = getArguments().getParcelable("message");
                } else {
                    message = savedInstanceState.getParcelable("message");
                }

                // Create the layout
                messageDetailView = inflater.inflate(R.layout.message_detail_fragment, container, false);

                // Handle buttons
                if (AbstractMailboxActivity.dualPane) {
                    ((RelativeLayout) messageDetailView.findViewById(R.id.msg_btn_container)).setVisibility(View.GONE);
                } else {
                    ImageView replyFwdButton = (ImageView) messageDetailView.findViewById(R.id.msg_reply_fwd_btn);
                    if (replyFwdButton != null) {
                        replyFwdButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View replyFwdBtn) {
                                // The hosting activity must implement OnMsgReplyFwdClickListener,
                                // or this cast throws ClassCastException on click.
                                OnMsgReplyFwdClickListener listener = (OnMsgReplyFwdClickListener) activity;
                                listener.onMsgReplyFwdClicked(replyFwdBtn);
                            }
                        });
                    }

                    ImageView deleteButton = (ImageView) messageDetailView.findViewById(R.id.msg_delete_btn);
                    if (deleteButton != null) {
                        deleteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // The hosting activity must implement OnMsgDeleteClickListener, or
                                // this cast throws on click.
                                OnMsgDeleteClickListener listener = (OnMsgDeleteClickListener) activity;
                                listener.onMsgDeleteClicked();
                            }
                        });
                    }
                }

                // If there is a message, lets handle it!
                if (message != null) {
                    handleMessage(message, inflater, container, messageDetailView);
                }
            }

            return messageDetailView;
        }

        /**
         * Populates the UI with information from the {@link SecureMessage}, to include the sent date, subject, body, etc.  It
         * will also initialize the attachments, if present.
         * @param message
         * @param inflater
         * @param container
         * @param messageDetailView
         */
        private void handleMessage(SecureMessage message, LayoutInflater inflater, ViewGroup container, View messageDetailView) {
            String nameFormat = activity.getString(R.string.format_name_withoutMiddleInitial);

            // On Behalf of
            TextView onBehalfText = (TextView) messageDetailView.findViewById(R.id.on_behalf_of);
            Contact onBehalfOf = message.getOnBehalfOf();
            if (onBehalfOf == null) {
                onBehalfText.setVisibility(View.GONE);
            } else {
                String onBehalfName = String.format(Utils.getSupportedLocale(getContext()), nameFormat, onBehalfOf.getFirstName(), onBehalfOf.getLastName());
                String onBehalfFormat = activity.getString(R.string.messageList_sentOnBehalfOf);
                String onBehalfString = Utils.formatMessage(getContext(), onBehalfFormat, onBehalfName);
                onBehalfText.setText(onBehalfString);
                onBehalfText.setVisibility(View.VISIBLE);
            }

            // Subject
            TextView subjectTv = (TextView) messageDetailView.findViewById(R.id.subject);
            String subjectString = message.getSubject();
            subjectTv.setText(subjectString);

            // Topic Type
            TextView topicTypeText = (TextView) messageDetailView.findViewById(R.id.topic_type);
            if (message.isSystemNotification()) {
                topicTypeText.setVisibility(View.GONE);
            } else {
                String topicTypeString = message.getTopicType();
                topicTypeText.setText(topicTypeString);
                topicTypeText.setVisibility(View.VISIBLE);
            }

            // Timestamp
            TextView timestampText = (TextView) messageDetailView.findViewById(R.id.timestamp);
            long timestamp = message.getTimestamp();
            String dateFormatString = activity.getString(R.string.readMessage_date);
            String dateString = Utils.formatMessageTimeZone(getContext(), Utils.getMemberTimeZone(getContext()), dateFormatString, timestamp);
            timestampText.setText(dateString);

            // Handle cost
            handleCost(messageDetailView);

            // Body
            String bodyString = "";
            if ( message.getBody() != null)
            {
                // The footer is appended only when a body exists. A null body renders as empty
                // text with no footer.
                bodyString = message.getBody().trim();
                String footer_text = getString(R.string.secure_message_footer_text);
                bodyString += "<br/>" + "<br/>" + footer_text + "<br/>";
                // Replaces the divider placeholder with a plain dash line before the HTML is
                // parsed.
                bodyString = bodyString.replace("#msgHorizontalDivider", "-------------------------------");
            }

            // Body
            TextView bodyText = (TextView) messageDetailView.findViewById(R.id.msg_body);
            Spanned result = Utils.fromHtml(bodyString);
            // Images are stripped from the parsed HTML before it is shown.
            CharSequence trimmedResult = Utils.parseOutImages(result);
            bodyText.setText(trimmedResult);

            // Name
            TextView nameView = (TextView) messageDetailView.findViewById(getNameViewId());
            nameView.setText(getNameText());
            handleNameViewVisibility(messageDetailView);

            // Handle deletion if needed
            handleDeleteButton(messageDetailView);

            // Handle attachments
            handleAttachments(inflater, container, messageDetailView);

        }

        /**
         * Retrieves the UI name text for this {@link SecureMessage}, which is either the person who sent it to the member, or the
         * member to the professional who they sent it to.
         * @return
         */
        protected abstract String getNameText();

        /**
         * Retrieves the UI name text view `id`, which is either the `From` text field, or a generic field.  For the inbox, this
         * would be a `From` field, whereas the sent box is a `To` field.
         * @return
         */
        protected abstract int getNameViewId();

        /**
         * Handles the visibility of either the `From` or `To` text views
         * @param messageDetailView
         */
        protected abstract void handleNameViewVisibility(View messageDetailView);

        /**
         * Perform any deletions as needed
         * @param messageDetailView
         */
        protected void handleDeleteButton(View messageDetailView) {
            // No-op, varies by composition
        }

        // Handles a cost in the UI
        private void handleCost(View messageDetailView) {
            View costContainer = messageDetailView.findViewById(R.id.msg_cost_container);

            if (message.hasCost()) {
                TextView costText = (TextView) messageDetailView.findViewById(R.id.msg_cost);
                float cost = message.getCost();

                // Uses the default locale's currency format. The currency symbol is replaced only
                // when the message supplies a code.
                NumberFormat nf = NumberFormat.getCurrencyInstance();

                String currencyCode = message.getCurrencyCode();
                if (currencyCode != null) {
                    // Currency.getInstance throws IllegalArgumentException for a code that is not
                    // an ISO 4217 currency.
                    nf.setCurrency(Currency.getInstance(currencyCode));
                }

                // TODO: language support, need to tweak somehow
                String costString = nf.format(cost);
                costText.setText(costString);

                TextView dispositionText = (TextView) messageDetailView.findViewById(R.id.msg_disposition);
                dispositionText.setText(message.getDisposition());

                TextView dispositionDetailText = (TextView) messageDetailView.findViewById(R.id.msg_disposition_detail);
                dispositionDetailText.setText(message.getDispositionDetail());

                // The cost, disposition and disposition detail are shown together or hidden
                // together.
                costContainer.setVisibility(View.VISIBLE);
            } else {
                costContainer.setVisibility(View.GONE);
            }
        }

        // Handle any attachments
        private void handleAttachments(LayoutInflater inflater, ViewGroup container, View messageDetailView) {
            LinearLayout attachmentsContainer = (LinearLayout) messageDetailView.findViewById(R.id.msg_attachment_list);

            SecureMessage.Attachment[] attachments = message.getAttachments();
            if (attachments != null) {
                SecureMessage.Attachment attachment;
                View attachmentView;
                TextView attachmentName;
                TextView attachmentSize;
                TextView attachmentId;
                for (int i = 0, length = attachments.length; i < length; i++) {
                    attachment = attachments[i];
                    // Null entries are skipped, so the number of rows can be smaller than the
                    // array length.
                    if (attachment != null) {
                        attachmentView = inflater.inflate(R.layout.msg_attachment_in_list, container, false);

                        // Populate attachment info
                        Identity identity = attachment.getId();
                        attachmentId = (TextView) attachmentView.findViewById(R.id.msg_attach_id);
                        if (identity != null) {
                            // The attachment id view is left unset when the attachment has no
                            // Identity.
                            attachmentId.setText(identity.getEncryptedId());
                        }

                        attachmentName = (TextView) attachmentView.findViewById(R.id.msg_attach_name);
                        attachmentName.setText(attachment.getName());
                        attachmentName.setPaintFlags(attachmentName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        attachmentName.setLinkTextColor(getResources().getColor(R.color.color_msg_text_secondary));
                        attachmentSize = (TextView) attachmentView.findViewById(R.id.msg_attach_size);
                        long size = attachment.getSize();
                        attachmentSize.setText(getFileSizeString(size));

                        // Every row shares this fragment as its listener. onClick tells the rows
                        // apart by their position in the container.
                        attachmentView.setOnClickListener(this);

                        attachmentsContainer.addView(attachmentView);
                    }
                }
            }
        }

        /**
         * Converts a byte count to a decimal-unit label (1 KB = 1000 bytes), truncating toward
         * zero. For example, 1,500,000 bytes falls in the MB branch: 1,500,000 / 1,000,000 = 1,
         * giving "1" MB. 999 bytes stays in bytes.
         */
        private String getFileSizeString(long size) {
            // Clamps to Integer.MAX_VALUE before the int cast, so the value cannot wrap negative.
            // Each branch below divides the unclamped long and only then narrows the quotient.
            int sizeInt = (int) Math.min(Integer.MAX_VALUE, size);
            String formatString;

            if (size < KB) {
                formatString = activity.getString(R.string.format_fileSize_bytes);
            } else if (size < MB) {
                sizeInt = (int) (size / KB);
                formatString = activity.getString(R.string.format_fileSize_kilobytes);
            } else if (size < GB) {
                sizeInt = (int) (size / MB);
                formatString = activity.getString(R.string.format_fileSize_megabytes);
            } else {
                sizeInt = (int) Math.min(Integer.MAX_VALUE, size / GB);
                formatString = activity.getString(R.string.format_fileSize_gigabytes);
            }

            return Utils.formatMessage(getContext(), formatString, sizeInt);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View view) {
            // The tapped row's position among its parent's children is mapped to the matching
            // non-null entry of message.getAttachments(). This only lines up while rows are added
            // in array order and nothing else is added to msg_attachment_list.
            ViewGroup attachmentContainer = (ViewGroup) view.getParent();
            if (attachmentContainer != null) {
                int index = attachmentContainer.indexOfChild(view);
                if (index > -1) {
                    SecureMessage.Attachment[] attachments = message.getAttachments();
                    for (int i = 0; i < attachments.length; i++) {
                        if (attachments[i] != null && index-- == 0) {
                            // The array index is passed through as pos and comes back in
                            // onAttachmentDetailUpdated, where the activity uses it to find the
                            // attachment again.
                            downloadAttachment(attachments[i].getId(), i);
                            break;
                        }
                    }
                }
            }

        }

        /**
         * Downloads the {@link SecureMessage.Attachment} identified by this {@link Identity} and displays in the UI.  This will in turn start another
         * fragment to download this from the server, which, once its retrieves the file, will launch an {@link Intent} to open it.
         * @param id
         * @param pos
         */
        public void downloadAttachment(Identity id, int pos) {
            // Remove existing responder fragment if it exists
            FragmentManager fm = getFragmentManager();
            // The old responder is removed and the new one added in a single transaction, so at
            // most one attachment download is attached under this tag.
            FragmentTransaction ft = fm.beginTransaction();
            AttachmentResponderFragment responder = (AttachmentResponderFragment) fm.findFragmentByTag("AttachmentResponderFragment");
            if (responder != null) {
                ft.remove(responder);
            }

            // Add fragment to retrieve the attachment
            responder = AttachmentResponderFragment.newInstance(id, pos);
            ft.add(responder, "AttachmentResponderFragment");
            // Allowing state loss lets a tap still start a download after state has been saved. If
            // the activity is then recreated, the transaction may be dropped.
            ft.commitAllowingStateLoss();
        }

        /**
         * Returns the message
         * @return
         */
        public SecureMessage getMessage() {
            return message;
        }

    }

    private int currentMessagePosition;
    private SecureMessage message;
    private boolean canForward = false;
    private boolean canReply = false;
    private int msgIndex = 0;
    private int msgTotal = 0;
    private List<String> readList = null;
    private List<String> repliedList = null;
    private List<SecureMessage> messageList = null;

    /**
     * @return the mailboxType
     */
    protected abstract MessageConstants.MailboxType getMailboxType();

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup navigation
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Layout
        setContentView(R.layout.message_detail);

        // Lists
        readList = new ArrayList<String>();
        repliedList = new ArrayList<String>();

        // Get message from bundle
        Bundle args = getIntent().getExtras();
        message = args.getParcelable("message");
        // Forwarding is allowed only for messages without a cost. Replying additionally requires
        // message.canReply(). A costed message therefore allows neither.
        if (!message.hasCost()) {
            canForward = true;
            if (message.canReply()) {
                canReply = true;
            }
        }

        // Attempt to populate the message list
        messageList = args.getParcelableArrayList("messageList");
        // msgIndex is 1-based, as shown in the title "msgIndex of msgTotal". currentMessagePosition holds
        // the 0-based position used to enable or disable the prev/next buttons.
        msgIndex = args.getInt("msgIndex");
        currentMessagePosition = msgIndex - 1;
        msgTotal = args.getInt("msgTotal");

        // Handle the title
        String titleFormat = getString(R.string.readMessage_indexOfTotal);
        String titleString = Utils.formatMessage(this, titleFormat, msgIndex, msgTotal);
        getSupportActionBar().setTitle(titleString);

        // Initialize fragments
        if (savedInstanceState == null) {
            // Add the message detail fragment
            MessageDetailFragment details = MessageUtils.getMessageDetailFragment(getMailboxType(), getIntent().getExtras());
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.message_detail_content, details);

            // Add the member updates polling fragment
            MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
            ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");

            ft.commit();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        Bundle args = getResultArgs();
        intent.putExtras(args);
        // Returns result code 11 with the ids of messages read and replied to while this screen
        // was open.
        setResult(11, intent);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_NEW_MSG_BY_DETAIL) {
            if (data != null) {
                // Only replies are started for a result, so only reply ids arrive here. Forwards
                // use startActivity and are not reported back.
                String repliedMsgId = data.getExtras().getString("repliedMsgId");
                if (repliedMsgId != null) {
                    repliedList.add(repliedMsgId);
                }
            }
        }
    }


    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.msg_detail_menu, menu);
        return true;
    }


    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem prevBtn = menu.findItem(R.id.msg_prev);
        MenuItem nextBtn = menu.findItem(R.id.msg_next);

        // Both icons are loaded fresh on every prepare, so a gray filter from an earlier call does
        // not persist once the button becomes enabled again.
        Drawable prevBtnIcon = getResources().getDrawable(R.drawable.ic_action_android_up);
        Drawable nextBtnIcon = getResources().getDrawable(R.drawable.ic_action_android_down);

        if (currentMessagePosition < 1) {
            // mutate() gives this drawable its own state, so the gray filter does not tint other
            // uses of the same resource.
            prevBtnIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            prevBtn.setEnabled(false);
        } else
            prevBtn.setEnabled(true);

        // For example, with msgTotal = 5, position 4 disables "next" and position 0 disables
        // "prev".
        if (currentMessagePosition >= msgTotal - 1) {
            nextBtnIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            nextBtn.setEnabled(false);
        } else
            nextBtn.setEnabled(true);

        prevBtn.setIcon(prevBtnIcon);
        nextBtn.setIcon(nextBtnIcon);

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int itemId = item.getItemId();
        if (itemId == R.id.msg_prev) {
            onPreviousMsgClicked();
        } else if (itemId == R.id.msg_next) {
            onNextMsgClicked();
        } else {
            if (itemId == android.R.id.home) {
                // Home goes through onBackPressed so the read/replied result is set before
                // finishing. The item is then also passed to super.
                this.onBackPressed();
            }
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * This will fire when the previous icon is pressed in the action bar
     */
    public void onPreviousMsgClicked() {
        getMessage(-1);

    }

    /**
     * This will fire when the next icon is pressed in the action bar
     */
    public void onNextMsgClicked() {
        getMessage(1);
    }

    /**
     * This will get the next or previous message based on the menu item pressed
     *
     * @param accumulator
     */
    private void getMessage(int accumulator) {
        // The requested position is derived from the message currently shown, not from
        // currentMessagePosition. For example, msgIndex 3 plus "next" gives position 3, the fourth list
        // item.
        int msgPos = (msgIndex - 1);
        int position = msgPos + accumulator;
        // The menu state follows the requested position immediately, before the detail arrives.
        // msgIndex is updated only in onMessageDetailUpdated.
        currentMessagePosition = position;

        supportInvalidateOptionsMenu();

        // A position outside messageList, or an entry with no message or id, sends no request. The
        // menu has already been invalidated, though.
        if ((position >= 0) && position < messageList.size()) {
            SecureMessage nextMsg = messageList.get(position);
            if (nextMsg != null) {
                Identity nextMsgId = nextMsg.getId();
                if (nextMsgId != null) {
                    getMessageDetail(nextMsgId);
                }
            }
        }
    }

    /**
     * This will query the server for details on the next or previous message
     */
    public void getMessageDetail(Identity id) {

        // Remove existing responder fragment, if it exists
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Replaces any in-flight detail request, so only the most recently requested message is
        // loaded under this tag.
        MessageDetailResponderFragment responder = (MessageDetailResponderFragment) fm.findFragmentByTag("MessageDetailResponder");
        if (responder != null) {
            ft.remove(responder);
        }

        // Add fragment to retrieve the message details
        responder = MessageDetailResponderFragment.newInstance(id, getMailboxType());
        ft.add(responder, "MessageDetailResponder");
        ft.commitAllowingStateLoss();
    }

    /**
     * This will do the appropriate frame replacement and details render for the new detail request
     * from either the mail box details or the text message details.
     *
     * @param message
     */
    public void onMessageDetailUpdated(SecureMessage message) {
        if (message != null) {
            this.message = message;
            canForward = !message.hasCost();
            canReply = canForward && message.canReply();

            // Find index for current message so I know which messages to enable/disable
            msgIndex = findListItem(message.getId().getPersistentId()) + 1;

            // Update the title
            String titleFormat = getString(R.string.readMessage_indexOfTotal);
            String titleString = Utils.formatMessage(this, titleFormat, msgIndex, msgTotal);
            getSupportActionBar().setTitle(titleString);

            FragmentManager fm = getSupportFragmentManager();

            // A download started for the previous message no longer matches these attachments
            AttachmentResponderFragment attachmentResponder = (AttachmentResponderFragment) fm.findFragmentByTag("AttachmentResponderFragment");
            if (attachmentResponder != null) {
                fm.beginTransaction().remove(attachmentResponder).commitAllowingStateLoss();
            }

            // Show message details
            MessageUtils.showMessageDetails(fm, R.id.message_detail_content, message, getMailboxType());

            // Marks the newly shown message as read and asks for the unread count to be updated.
            // This leads to onMessageStatusChanged with READ.
            MessageUtils.markMessageAsRead(fm, message, this, true);
        }
    }

    @Override
    public void onMessageStatusChanged(String persistentId, MessageStatusChange changeType, boolean bUpdatecount) {
        // Marking as read reports READ twice (at once and when the server answers): it counts once.
        if (changeType == MessageStatusChange.READ && !readList.contains(persistentId)) {
            readList.add(persistentId);
            if (bUpdatecount) {
                int unreadCount = MemberAppData.getInstance().getUnreadMsgTotal();
                // The shared unread total is decremented by one with no lower bound.
                MemberAppData.getInstance().setUnreadCount(--unreadCount);

                supportInvalidateOptionsMenu();
            }
        } else if (changeType == MessageStatusChange.DELETED) {
            Intent intent = new Intent();
            Bundle args = getResultArgs();
            // The deleted id is added to the same read/replied result that back navigation
            // returns, and this screen then closes.
            args.putString("deletedMsgId", persistentId);
            intent.putExtras(args);
            setResult(11, intent);
            finish();
        }
    }

    @Override
    public void onAttachmentDetailUpdated(byte[] attachmentContents, int pos) {
        // We have the message attachment
        if (attachmentContents != null && pos > -1) {
            // Set the contents
            SecureMessage.Attachment[] attachments = message.getAttachments();
            SecureMessage.Attachment attachment = null;
            if (attachments != null && pos > -1) {
                // pos is the row index captured in MessageDetailFragment.onClick, so it must still
                // match the current message's attachments array.
                attachments[pos].setAttachmentContents(attachmentContents);
                attachment = attachments[pos];
            }

            // Create the file
            MessageUtils.createAttachmentFile(attachmentContents, attachments[pos].getName());

            // View the file
            MessageUtils.viewAttachment(this, attachment);
        }

    }

    /**
     * This will find an item in a messageList by its persistentId and return the index of the item in messageList
     *
     * @param messagePersistentId
     * @return -1 if not found next if found
     */
    public int findListItem(String messagePersistentId) {
        // Linear scan that returns the first match. Null entries are skipped.
        for (int i = 0; i < messageList.size(); i++) {
            SecureMessage message = messageList.get(i);
            if ((message != null) && message.getId().getPersistentId().equals(messagePersistentId)) {
                return i;
            }
        }
        return -1;
    }

    private Bundle getResultArgs() {
        Bundle resultArgs = new Bundle();

        String[] readMsgIds = readList.toArray(new String[readList.size()]);
        resultArgs.putStringArray("readMsgIds", readMsgIds);

        String[] repliedMsgIds = repliedList.toArray(new String[repliedList.size()]);
        resultArgs.putStringArray("repliedMsgIds", repliedMsgIds);

        return resultArgs;
    }

    /**
     * This will display the message delete alert dialog
     */
    public void onMsgDeleteClicked() {
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        // Two-button confirmation. Only the positive button proceeds to onMsgDeleteConfirmed, and
        // cancel does nothing.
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

    /*
     * (non-Javadoc)
     *
     * @see com.taldavo.android.member.activity.messages.OnMsgDeleteConfirmListener#onMsgDeleteConfirmed()
     */
    public void onMsgDeleteConfirmed() {
        if (message != null) {
            // Remove existing responder fragment if it exists
            FragmentManager fm = getSupportFragmentManager();
            // At most one delete responder exists at a time. A repeated confirm replaces the
            // earlier request.
            FragmentTransaction ft = fm.beginTransaction();
            MessageDeleteResponderFragment responder = (MessageDeleteResponderFragment) fm.findFragmentByTag("MessageDeleteResponder");
            if (responder != null) {
                ft.remove(responder);
            }

            // Add fragment to delete the message
            responder = MessageDeleteResponderFragment.newInstance(message, getMailboxType());
            ft.add(responder, "MessageDeleteResponder");
            // Plain commit throws if state has already been saved. It runs from a dialog click,
            // while the activity is in the foreground.
            ft.commit();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.taldavo.android.member.activity.messages.OnMsgReplyFwdClickListener#onMsgReplyFwdClicked
     */
    public void onMsgReplyFwdClicked(View replyFwdBtn) {
        // Show the reply/forward choices as a context menu on the button
        registerForContextMenu(replyFwdBtn);
        // The button is registered only around this call, so the reply/forward menu opens on a
        // normal tap and not on long-press.
        openContextMenu(replyFwdBtn);
        unregisterForContextMenu(replyFwdBtn);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // When neither reply nor forward is allowed, nothing is inflated and the context menu is
        // left empty.
        if (canReply || canForward) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.reply_fwd_menu, menu);
            MenuItem replyBtn = menu.findItem(R.id.msg_reply);
            MenuItem forwardBtn = menu.findItem(R.id.msg_fwd);

            replyBtn.setVisible(canReply);
            forwardBtn.setVisible(canForward);

        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.msg_reply) {
            this.onMsgReplyClicked();
        } else if (itemId == R.id.msg_fwd) {
            this.onMsgFwdClicked();
        }
        // Always reports the item as handled, even for ids other than reply and forward.
        return true;
    }


    /**
     * This starts an activity to send a new message that is a reply to the sender of this message
     */
    public void onMsgReplyClicked() {
        Intent intent = MessageUtils.getNewMessageIntentForReplyOrForward(this, message, SecureMessage.ActionType.Reply, getMailboxType());
        if (intent != null) {
            // Started for a result so the replied message id comes back to onActivityResult under
            // REQ_NEW_MSG_BY_DETAIL.
            startActivityForResult(intent, REQ_NEW_MSG_BY_DETAIL);
        }
    }

    /**
     * This starts and activity to forward this message to a recipient you pick
     */
    public void onMsgFwdClicked() {
        Intent intent = MessageUtils.getNewMessageIntentForReplyOrForward(this, message, SecureMessage.ActionType.Forward, getMailboxType());
        if (intent != null) {
            startActivity(intent);
        }
    }
}
