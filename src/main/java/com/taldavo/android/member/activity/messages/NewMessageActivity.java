/*
 * Lets the user compose and send a secure message, either new, as a reply, or as a forward, with
 * an optional photo attachment. The activity reads the provider, provider info, source message,
 * action type and mailbox type from its intent extras, sets the title, and on first creation adds
 * the compose fragment with the same values as arguments, plus a headless polling fragment. The
 * fragment picks one of three modes. With a provider, the recipient is fixed. With a source
 * message, the subject, topic and quoted body are prefilled. With neither, the user picks from
 * spinners. Contacts and sending both go through headless responder fragments added by tag, and
 * their results come back through the activity's listener methods: onContactInfoUpdated fills the
 * contact spinner, and onEmailSent finishes the screen with a result. Attaching a photo first
 * checks runtime permissions, then starts a take-photo or edit-photo activity whose result sets or
 * clears imageUri.
 */
package com.taldavo.android.member.activity.messages;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.photo.EditPhotoActivity;
import com.taldavo.android.member.activity.photo.TakePhotoActivity;
import com.taldavo.android.member.entities.contacts.Contact;
import com.taldavo.android.member.entities.contacts.Contacts;
import com.taldavo.android.member.entities.contacts.Recipient;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.provider.info.TopicType;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.fragment.NewMessageInfoResponderFragment;
import com.taldavo.android.member.fragment.SendMessageInfoResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Screen for composing a new message. The activity displays a spinner populated with a list
 * of recipients as well as the topic types available.
 */
public class NewMessageActivity extends BaseApplicationFragmentActivity implements
        NewMessageInfoResponderFragment.OnContactInfoUpdatedListener, SendMessageInfoResponderFragment
        .OnEmailSentListener, OnCancelNewMsgListener {

    private static final String LOG_TAG = NewMessageActivity.class.getName();
    /**
     * Tag under which fetchContacts adds the contact-fetching responder, and under which onCreate
     * looks it up for removal when the activity is recreated.
     */
    private static final String NEW_MESSAGE_INFO_RESPONDER = "NewMessageInfoResponder";
    /**
     * Bundle keys shared by the intent extras and the fragment arguments; the fragment declares
     * its own copies with the same values, so both sets must change together.
     */
    private static final String PROVIDER_INFO = "providerInfo";
    private static final String PROVIDER = "provider";
    private final Context ctx = this;
    /**
     * Request codes passed to startActivityForResult by the fragment and matched in its
     * onActivityResult; the two must differ so an add result is not taken for an edit result.
     */
    static final int ADD_PHOTO_REQUEST_CODE = 1003;
    static final int EDIT_PHOTO_REQUEST_CODE = 1004;
    /**
     * Stays null unless passed in the extras; a non-null provider puts the fragment into
     * fixed-recipient mode.
     */
    Provider provider = null;
    ProviderInfo providerInfo;
    /**
     * Assigned only on first creation; onContactInfoUpdated looks the fragment up by container id
     * instead, because this field stays null after recreation.
     */
    NewMessageFragment fragment = null;
    /**
     * Request code for the runtime permission request; the fragment's onRequestPermissionsResult
     * passes any other code on to super.
     */
    private static final int REQUEST_PERMISSIONS = 10;

    /**
     * Read from the extras; onEmailSent uses it to report which message was answered.
     */
    private SecureMessage srcMsg = null;
    private String mailboxType = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar can be absent depending on the theme, hence the null check; the up arrow
        // it enables is handled in onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.new_message);
        // Stays null when no action type is passed, which selects the "new message" title.
        SecureMessage.ActionType actionType = null;
        Bundle extras = getIntent().getExtras();
        // Every extra is optional; missing ones leave the matching fields null, and the fragment
        // treats null provider and null srcMsg as the plain compose mode.
        if (extras != null) {
            provider = extras.getParcelable(PROVIDER);
            providerInfo = extras.getParcelable(PROVIDER_INFO);
            srcMsg = extras.getParcelable("srcMsg");
            actionType = extras.getParcelable("actionType");
            mailboxType = extras.getString("mailboxType");
        }
        if (actionType == null) {
            setTitle(getResources().getString(R.string.composeMessage_title_new));
        } else {
            // An action type other than Reply or Forward sets no title here.
            if (actionType.equals(SecureMessage.ActionType.Reply)) {
                setTitle(getResources().getString(R.string.composeMessage_title_reply));
            } else if (actionType.equals(SecureMessage.ActionType.Forward)) {
                setTitle(getResources().getString(R.string.composeMessage_title_forward));

            }
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Create the new message fragment, but only when we don't have saved state (to prevent multiple message
        // responders).
        if (savedInstanceState == null) {
            // The fragment gets the same extras as arguments, so it can rebuild its views from
            // them on its own.
            fragment = NewMessageFragment.newInstance(provider, providerInfo, srcMsg, actionType, mailboxType);
            ft.add(android.R.id.content, fragment);

            // create polling responder
            MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new
                    MemberUpdatesPollingResponderFragment();
            // Added by tag only, with no container, since it has no views.
            ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");
        } else {
            LogUtil.d(LOG_TAG, "bundle not null");
            // On recreation the retained compose fragment is restored by the fragment manager and
            // is not re-added; only a leftover contact responder is removed, and it is not
            // replaced here.
            Fragment prev = fm.findFragmentByTag(NEW_MESSAGE_INFO_RESPONDER);
            if (prev != null) {
                LogUtil.d(LOG_TAG, "prev != null");
                ft.remove(prev);
            }
        }
        // A single commit applies either the two adds or the removal.
        ft.commit();

    }

    @Override
    public void onCancelNewMessage() {
        // Called from the fragment's Cancel button; finishes without setting a result.
        finish();
    }

    @Override
    public void onContactInfoUpdated(Contacts contacts) {
        // Looked up by container id rather than through the activity's field, which is null after
        // recreation.
        NewMessageFragment fragment =
                (NewMessageFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Null contacts are passed on as null, which populateContactArrayAdpater handles by adding
        // only the label row.
        fragment.populateContactArrayAdpater(contacts != null ? contacts.getContacts() : null);
    }

    @Override
    public void onEmailSent(SecureMessage newMessage) {
        // The new message id is used only for the log line.
        String newMessageId = newMessage.getId().getEncryptedId();
        LogUtil.d(LOG_TAG, "Message is sent and id=" + newMessageId);
        Toast.makeText(ctx, "Message is sent", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        String repliedMsgId = null;
        // For a new message repliedMsgId stays null, so the extra is present but holds null.
        if (srcMsg != null) {
            repliedMsgId = srcMsg.getId().getPersistentId();
        }
        intent.putExtra("repliedMsgId", repliedMsgId);
        // The caller receives result code 12 together with the repliedMsgId extra once finish
        // returns control to it.
        setResult(12, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like the back button; the result of super is still returned for every
        // item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This NewMessageFragment inflates and displays the new_message_fragment layout.
     */
    public static class NewMessageFragment extends TrackingFragment {
        private static final String LOG_TAG = NewMessageFragment.class.getName();
        private static final String PROVIDER_INFO = "providerInfo";
        private static final String PROVIDER = "provider";
        /**
         * Set by provider mode, by reply mode from the sender, or by the contact spinner; while
         * null, the send button shows the no-recipient dialog instead of sending.
         */
        Contact chosenContact;
        /**
         * Set from the source message in reply/forward mode or by the topic spinner; while null,
         * sending is blocked by the no-topic dialog.
         */
        TopicType chosenTopicType;
        SecureMessage srcMsg;
        SecureMessage.ActionType actionType;
        Provider provider;
        ProviderInfo providerInfo;
        /**
         * Null means no attachment; addOrEditPhoto uses it to choose between taking a new photo
         * and editing the current one.
         */
        Uri imageUri;
        String mailboxType;
        LinearLayout btnPhotoAttach = null;
        ImageView btnPhotoInfo = null;
        ImageView addPhotoImage = null;
        TextView txtPhoto = null;
        EditText txtSubject = null;
        EditText txtBody = null;
        /**
         * The last array given to populateContactArrayAdpater, kept so ContactOnTouchListener can
         * tell whether it was empty.
         */
        Contact[] contacts = null;
        TextView txtContact = null;
        Spinner spinnerContacts = null;
        ContactArrayAdapter contactArrayAdapter = null;
        TextView txtTopic = null;
        Spinner spinnerTopics = null;
        TopicArrayAdapter topicArrayAdapter = null;

        /**
         * Return an instance of NewMessageFragment, aggregating the given bundle properties.
         *
         * @param provider     the provider to send the newly composed message to
         * @param providerInfo the information about what topics the provider offers
         * @param srcMsg       the source message (null if this message isn't a REPLY or FWD)
         * @param actionType   the type of message this is (ActionType.Reply or ActionType.Forward, or null if the
         *                     message is a new message)
         * @param mailboxType  the mailbox type
         * @return the new message fragment
         */
        static NewMessageFragment newInstance(Provider provider, ProviderInfo providerInfo, SecureMessage srcMsg,
                                              SecureMessage.ActionType actionType, String mailboxType) {
            // The argument keys must match the ones onCreateView reads; null values are stored as
            // null and read back as null.
            NewMessageFragment fragment = new NewMessageFragment();
            Bundle args = new Bundle();
            args.putParcelable(PROVIDER, provider);
            args.putParcelable(PROVIDER_INFO, providerInfo);
            args.putParcelable("srcMsg", srcMsg);
            args.putParcelable("actionType", actionType);
            args.putString("mailboxType", mailboxType);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // A retained instance survives configuration changes, so fields such as chosenContact,
            // chosenTopicType and imageUri keep their values while onCreateView still rebuilds the
            // views.
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        /**
         * Initialize the view with Text Widgets
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.new_message_fragment, container, false);
            // Arguments are reread on every view creation, so the mode is chosen again each time
            // the views are rebuilt.
            srcMsg = getArguments().getParcelable("srcMsg");
            actionType = getArguments().getParcelable("actionType");
            provider = getArguments().getParcelable(PROVIDER);
            providerInfo = getArguments().getParcelable(PROVIDER_INFO);
            mailboxType = getArguments().getString("mailboxType");
            txtSubject = (EditText) v.findViewById(R.id.subject);
            txtBody = (EditText) v.findViewById(R.id.message_content);
            txtContact = (TextView) v.findViewById(R.id.contact_name);
            txtTopic = (TextView) v.findViewById(R.id.topic_name);
            // Both adapters keep a label entry at index 0 that is disabled in the dropdown and
            // ignored by the selection listeners.
            contactArrayAdapter = new ContactArrayAdapter(getActivity(), R.layout.form_filter_spinner_padleft);
            spinnerContacts = (Spinner) v.findViewById(R.id.contact_spinner);
            spinnerContacts.setAdapter(contactArrayAdapter);
            spinnerContacts.setOnItemSelectedListener(new ContactOnItemSelectedListener());
            topicArrayAdapter = new TopicArrayAdapter(getActivity(), R.layout.form_filter_spinner_padleft);
            spinnerTopics = (Spinner) v.findViewById(R.id.topictype_spinner);
            spinnerTopics.setAdapter(topicArrayAdapter);
            spinnerTopics.setOnItemSelectedListener(new TopicOnItemSelectedListener());

            // display TO: field
            if (provider != null) {
                // provider is specified, use it.
                fetchContact(provider); // sets chosenContact
                // fetchContact reads providerInfo as well as provider, so provider mode needs
                // both; it sets chosenContact before this line uses it.
                txtContact.setText(chosenContact.getDisplayName());
                txtContact.setVisibility(View.VISIBLE);
                spinnerContacts.setVisibility(View.GONE);
                // The provider's topics fill the topic spinner; the contact spinner is hidden, and
                // its listener ignores selections whenever provider is set.
                populateTopicArrayAdpater(chosenContact);
            } else if (srcMsg != null) {
                // scrMsg specified, use it.
                txtTopic.setVisibility(View.VISIBLE);
                spinnerTopics.setVisibility(View.GONE);
                // When srcMsg is given, actionType must be non-null because equals is called on
                // it; any value other than Reply is handled as Forward.
                if (actionType.equals(SecureMessage.ActionType.Reply)) {
                    // Reply
                    chosenContact = srcMsg.getSender();
                    // With no sender, chosenContact stays null and sending is blocked by the
                    // no-recipient dialog.
                    if (chosenContact != null) {
                        txtContact.setText(chosenContact.getDisplayName());
                        txtContact.setVisibility(View.VISIBLE);
                        spinnerContacts.setVisibility(View.GONE);
                    }
                    // Puts the cursor at the start of the body, above the quoted original.
                    if (txtBody.requestFocus()) {
                        txtBody.setSelection(0);
                    }
                } else {
                    // Forward
                    chosenContact = null;
                    txtContact.setVisibility(View.GONE);
                    spinnerContacts.setVisibility(View.VISIBLE);
                    fetchContacts(provider);
                }
                String oldSubject = srcMsg.getSubject();
                // A missing subject becomes an empty string so the format call always gets a
                // value.
                if (oldSubject == null) {
                    oldSubject = "";
                }
                String newSubjectFormat;
                if (actionType.equals(SecureMessage.ActionType.Reply)) {
                    newSubjectFormat = getString(R.string.secureMessage_subject_reply);
                } else { // FWD
                    newSubjectFormat = getString(R.string.secureMessage_subject_forward);
                }
                // The reply or forward format resource is filled with the old subject through
                // Utils.formatMessage.
                String newSubject = Utils.formatMessage(this.getContext(), newSubjectFormat, oldSubject);
                txtSubject.setText(newSubject);
                // A TopicType built from the source message's topic title and key; the key is what
                // the send button passes to sendEmail.
                chosenTopicType = new TopicType();
                chosenTopicType.setTitle(srcMsg.getTopicType());
                // A missing title is replaced with a placeholder for display only; the key is
                // copied as is and may still be null.
                if (chosenTopicType.getTitle() == null) {
                    chosenTopicType.setTitle((String) getResources().getText(R.string.msg_topic_type_empty));
                }
                chosenTopicType.setKey(srcMsg.getTopicTypeKey());
                txtTopic.setText(chosenTopicType.getTitle());
                txtTopic.setVisibility(View.VISIBLE);
                spinnerTopics.setVisibility(View.GONE);
                String body = getReplyOrFwdBody(srcMsg);
                // The quoted body is HTML and is rendered into the editable text here; on send,
                // typed newlines are turned back into <br/> by getHtmlBody.
                txtBody.setText(Utils.fromHtml(body));
            } else {
                // neither provider nor srcMsg specified, use spinners.
                txtContact.setVisibility(View.GONE);
                spinnerContacts.setVisibility(View.VISIBLE);
                // In plain compose mode the topic spinner holds only the label and stays disabled
                // until a contact is picked and repopulates it.
                populateTopicArrayAdpater(null);
                fetchContacts(provider);
            }
            v.findViewById(R.id.new_msg_send_cancel_container).setVisibility(View.VISIBLE);
            Button imgSend = (Button) v.findViewById(R.id.btn_right);
            imgSend.setText(R.string.composeMessage_button_send);
            imgSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Subject and body are read when the button is pressed, not when the view is
                    // built.
                    String subject = txtSubject.getEditableText().toString();
                    String body = txtBody.getEditableText().toString();
                    body = getHtmlBody(body);

                    // Checks run in order, recipient first and then topic; each failure shows its
                    // own dialog and sends nothing.
                    if (chosenContact == null) {
                        CustomAlertDialogFragment.showSimpleDialog(NewMessageFragment.this.getActivity(), "noRecipientDialog", R
                                .string.readMessage_validationError_noRecipient);

                        LogUtil.d(LOG_TAG, "Error: Email message cannot be sent until the recipient is chosen");
                    } else if (chosenTopicType == null) {
                        CustomAlertDialogFragment.showSimpleDialog(NewMessageFragment.this.getActivity(), "noTypeDialog", R
                                .string.readMessage_validationError_noType);

                        LogUtil.d(LOG_TAG, "Error: Email message cannot be sent until the topic is chosen");
                    } else {
                        // The recipient is addressed by the contact's encrypted id.
                        String to = chosenContact.getId().getEncryptedId();
                        String topicKey = chosenTopicType == null ? "" : chosenTopicType.getKey();
                        // The attachment comes from the imageUri field and may be null.
                        sendEmail(to, subject, topicKey, body, imageUri, srcMsg, actionType);
                    }
                }
            });
            Button imgCancel = (Button) v.findViewById(R.id.btn_left);
            imgCancel.setText(R.string.btn_mail_cancel_display);
            imgCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The host activity must implement OnCancelNewMsgListener or the cast throws;
                    // NewMessageActivity implements it and finishes.
                    OnCancelNewMsgListener listener = (OnCancelNewMsgListener) getActivity();
                    listener.onCancelNewMessage();
                }
            });
            txtPhoto = (TextView) v.findViewById(R.id.attachment_name);
            addPhotoImage = (ImageView) v.findViewById(R.id.attach_photo_image);
            btnPhotoInfo = (ImageView) v.findViewById(R.id.btn_attachment);
            btnPhotoAttach = (LinearLayout) v.findViewById(R.id.attach_photo);
            btnPhotoInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddPhotoDisclaimer();
                }
            });
            // Tapping the attach row checks permissions first; addOrEditPhoto runs at once when
            // they are granted, or later from onRequestPermissionsResult.
            btnPhotoAttach.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkPermissions();
                }
            });
            return v;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            LogUtil.d(LOG_TAG, "onActivityResult is called, requestCode=" + requestCode + ";resultCode=" +
                    resultCode);
            // Only RESULT_OK is handled, so a cancelled screen leaves the attachment unchanged. An
            // OK from the add screen sets the returned URI, and an OK from the edit screen is
            // treated as removal.
            if (requestCode == ADD_PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
                photoAdded(data.getData());
            } else if (requestCode == EDIT_PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
                photoRemoved();
            }
        }

        /**
         * Converts typed newlines to HTML line breaks, e.g. "a\nb" becomes "a<br/>b"; only "\n" is
         * replaced.
         */
        public String getHtmlBody(String body) {
            //Since there is no way to get the newline to show while using HTML tags,
            //the message body will need have newlines replaced with '<br/>'.  This is
            //the only way HTML supports new line characters.
            return body.replace("\n", "<br/>");
        }

        /**
         * Builds the quoted text for a reply or forward by filling the reply body format with a
         * divider, the sender name, the sent date, the joined recipient names, the subject and the
         * original body.
         */
        public String getReplyOrFwdBody(SecureMessage msg) {
            String from;
            // System notifications use a fixed sender name from resources instead of the sender's
            // display name.
            if (msg.isSystemNotification()) {
                from = this.getString(R.string.secureMessage_systemMessageSenderName);
            } else {
                from = msg.getSender().getDisplayName();
            }
            String subject = msg.getSubject();
            if (subject == null) {
                subject = "";
            }

            // The "#msgHorizontalDivider" marker in the stored body is replaced by the same dash
            // line that is passed as the first format argument.
            String srcBody = msg.getBody().replace("#msgHorizontalDivider", "-------------------------------");
            StringBuilder sb = new StringBuilder();
            Recipient[] recipients = msg.getRecipients();
            // Needs at least one recipient. The first name is added without a separator and each
            // later one after ";", so recipients A, B and C give "A;B;C".
            sb = sb.append(recipients[0].getDisplayName());
            for (int i = 1; i < recipients.length; i++) {
                sb = sb.append(";");
                sb = sb.append(recipients[i].getDisplayName());
            }
            String to = sb.toString();
            // The Date constructor treats the timestamp as milliseconds since the epoch.
            Date sent = new Date(msg.getTimestamp());
            String replyBodyFormat = getString(R.string.secureMessage_bodyFormat_reply);
            // The argument order here must match the placeholders in the reply body format
            // resource.
            String replyBody = Utils.formatMessage(this.getContext(), replyBodyFormat,
                    "-------------------------------", from, sent, to, subject, srcBody);

            return replyBody;
        }

        /**
         * Show an alert about add attachment
         */
        public void showAddPhotoDisclaimer() {
            // Shows the add-photo disclaimer text in a simple dialog; the string passed is the
            // dialog's tag.
            CustomAlertDialogFragment.showSimpleDialog(NewMessageFragment.this.getActivity(), "error_unpaired",
                    R.string.add_photo_disclaimer);
        }

        /**
         * Check permissions for taking photo
         */
        public void checkPermissions() {
            // Collects the permissions that are not yet granted; the capacity of 2 matches the two
            // checks below.
            List<String> permissionsDenied = new ArrayList<>(2);
            if (ContextCompat.checkSelfPermission(getActivity()
                    , Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionsDenied.add(Manifest.permission.CAMERA);
            }
            if (ContextCompat.checkSelfPermission(getActivity()
                    , Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsDenied.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // If anything is missing a runtime request is made and the photo flow continues in
            // onRequestPermissionsResult; otherwise it starts immediately.
            if (!permissionsDenied.isEmpty()) {
                requestPermissions(permissionsDenied);
            } else {
                addOrEditPhoto();
            }
        }

        /**
         * request permissions
         */
        private void requestPermissions(List<String> permissions) {
            // Calls the fragment's own requestPermissions(String[], int) overload, so the answer
            // is delivered to this fragment's onRequestPermissionsResult with REQUEST_PERMISSIONS.
            if (permissions != null && !permissions.isEmpty()) {
                String[] requestedPermissions = new String[permissions.size()];
                requestPermissions(permissions.toArray(requestedPermissions), REQUEST_PERMISSIONS);
            }
        }

        @Override
        public void onRequestPermissionsResult(final int requestCode, final String[] permissions
                , final int[] grantResults) {
            LogUtil.d(LOG_TAG, "onRequestPermissionsResult");
            // Stays null only when every returned result is granted.
            String deniedPermission = null;
            if (requestCode == REQUEST_PERMISSIONS) {
                // The loop stops at the first denial, and the i < permissions.length check keeps
                // the index inside the permissions array. An empty grantResults array counts as a
                // denial of the first permission.
                if (grantResults != null && grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; ++i) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED && i < permissions.length) {
                            deniedPermission = permissions[i];
                            break;
                        }
                    }
                } else if (permissions.length > 0) {
                    deniedPermission = permissions[0];
                }
                // On any denial nothing else happens: no message is shown and the photo flow is
                // not started.
                if (deniedPermission == null) {
                    LogUtil.d(LOG_TAG, "onRequestPermissionsResult - all granted");
                    addOrEditPhoto();
                }
            } else {
                // Results for other request codes go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // To add new or edit existing photo
        public void addOrEditPhoto() {
            // With no attachment yet a new photo is taken; otherwise the current one is opened for
            // editing.
            if (imageUri == null) {
                addPhoto();
            } else {
                editPhoto();
            }
        }

        /**
         * Add a photo
         */
        public void addPhoto() {
            Intent nextIntent = new Intent(getActivity(), TakePhotoActivity.class);
            // The result arrives in onActivityResult under ADD_PHOTO_REQUEST_CODE.
            startActivityForResult(nextIntent, ADD_PHOTO_REQUEST_CODE);
        }

        /**
         * Edit photo
         */
        public void editPhoto() {
            Intent nextIntent = new Intent(getActivity(), EditPhotoActivity.class);
            // The current URI is passed as "photoUri"; an OK result from this screen clears the
            // attachment through photoRemoved.
            nextIntent.putExtra("photoUri", imageUri);
            startActivityForResult(nextIntent, EDIT_PHOTO_REQUEST_CODE);
        }

        /**
         * Build the chosen contact from a provider.
         *
         * @param provider the provider to build the contact from
         */
        public void fetchContact(Provider provider) {
            // Builds the recipient locally from the provider's id and names and from
            // providerInfo's topic types, without fetching anything.
            chosenContact = new Contact();
            chosenContact.setId(provider.getId());
            chosenContact.setFirstName(provider.getFirstName());
            chosenContact.setLastName(provider.getLastName());
            chosenContact.setTopicTypes(providerInfo.getTopicTypes());
        }

        /**
         * Fetch a list of contacts.
         */
        public void fetchContacts(Provider provider) {
            // Any earlier responder under the same tag is removed in the same transaction that
            // adds the new one, so the tag finds only the latest. The contacts come back through
            // the activity's onContactInfoUpdated.
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            NewMessageInfoResponderFragment existingResponder = (NewMessageInfoResponderFragment) fm
                    .findFragmentByTag(NEW_MESSAGE_INFO_RESPONDER);
            if (existingResponder != null) {
                ft.remove(existingResponder);
            }
            NewMessageInfoResponderFragment responder = new NewMessageInfoResponderFragment();
            ft.add(responder, NEW_MESSAGE_INFO_RESPONDER);
            ft.commit();
        }

        /**
         * Sends an email using the SendMessageInfoResponderFragment fragment
         *
         * @param to       the target message recipient
         * @param subject  the subject of the message
         * @param topicKey the topic type key applied to this message
         * @param body     the body of the message
         * @param srcMsg   the source message (null if this message isn't a REPLY or FWD)
         * @param type     the type of message this is (ActionType.Reply or ActionType.Forward, or null if the message is a new
         *                 message)
         */
        public void sendEmail(String to, String subject, String topicKey, String body, Uri imageUri, SecureMessage
                srcMsg, SecureMessage.ActionType type) {
            // Uses the same replace-by-tag pattern as fetchContacts, with the
            // "SendMessageInfoResponder" tag; the activity implements OnEmailSentListener, and its
            // onEmailSent finishes the screen.
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            SendMessageInfoResponderFragment responder = (SendMessageInfoResponderFragment) fm
                    .findFragmentByTag("SendMessageInfoResponder");
            if (responder != null) {
                ft.remove(responder);
            }
            // The imageUri parameter shadows the field. The mailbox type comes from the fragment's
            // arguments.
            responder = SendMessageInfoResponderFragment.newInstance(to, subject, topicKey, body, imageUri, srcMsg,
                    type, mailboxType);
            ft.add(responder, "SendMessageInfoResponder");
            ft.commit();
        }

        /**
         * Operates on the topicArrayAdapter to remove existing entries and adds the topics supported by the provided
         * contact.
         *
         * @param contact the contact to base topic types on
         */
        public void populateTopicArrayAdpater(Contact contact) {
            // Rebuilds the list with the label at index 0 followed by the contact's topics, e.g. a
            // contact with 3 topics gives 4 entries, with the topics at positions 1 to 3.
            topicArrayAdapter.clear();
            TopicType header = new TopicType();
            header.setTitle(getString(R.string.msg_topic_type_label));
            topicArrayAdapter.add(header);
            if (contact != null) {
                TopicType[] topics = contact.getTopicTypes();
                if (topics != null) {
                    for (TopicType topicType : topics) {
                        topicArrayAdapter.add(topicType);
                    }
                }
                // The spinner is enabled only when a contact is given, even if that contact has no
                // topics.
                spinnerTopics.setEnabled(true);
            } else {
                spinnerTopics.setEnabled(false);
            }

            // Every call shows the spinner and hides the fixed topic text.
            txtTopic.setVisibility(View.GONE);
            spinnerTopics.setVisibility(View.VISIBLE);
        }

        /**
         * listener for new added Photo
         *
         * @param photoUri Uri for a photo
         */
        private void photoAdded(Uri photoUri) {
            // The URI must be non-null. The camera icon is swapped for the attachment icon, the
            // info button is hidden and the file name is shown.
            LogUtil.i(LOG_TAG, "photo uri" + photoUri.toString());
            imageUri = photoUri;
            addPhotoImage.setImageResource(R.drawable.ic_action_android_attachments_dark);
            btnPhotoInfo.setVisibility(View.GONE);
            txtPhoto.setText(Utils.getNameFromUri(photoUri, getActivity().getContentResolver()));
        }

        /**
         * listener for photo remove
         */
        private void photoRemoved() {
            // Restores the attach prompt, the camera icon and the info button, and clears imageUri
            // so the next tap takes a new photo.
            txtPhoto.setText(R.string.composeMessage_attachPhoto);
            addPhotoImage.setImageResource(R.drawable.ic_icon_camera_dark);
            btnPhotoInfo.setVisibility(View.VISIBLE);
            imageUri = null;
        }

        /**
         * Operates on the contactArrayAdapter to remove existing entries and populates it with contacts passed in.
         *
         * @param contacts the contacts being added
         */
        public void populateContactArrayAdpater(Contact[] contacts) {
            // Kept for ContactOnTouchListener, including when null or empty.
            this.contacts = contacts;
            // A non-empty array clears the adapter and keeps only contacts whose user type equals
            // "PROVIDER" ignoring case and who accept secure messages. For example, 5 contacts of
            // which 2 qualify give 3 entries: the label plus 2 contacts.
            if (contacts != null && contacts.length > 0) {
                contactArrayAdapter.clear();
                ArrayList<Contact> availableContacts = new ArrayList<>();
                for (Contact contact : contacts) {
                    // Each non-null contact must have a non-null user type, since equalsIgnoreCase
                    // is called on it.
                    if (contact != null && contact.getUserType().equalsIgnoreCase("PROVIDER")
                            && contact.isAcceptsSecureMessages()) {
                        availableContacts.add(contact);
                    }
                }
                Contact label = new Contact();
                label.setDisplayName(getString(R.string.msg_recipient_label));
                //send holder value to account for selected position not being selected or index 0
                contactArrayAdapter.add(label);
                if (!availableContacts.isEmpty()) {
                    for (Contact contact : availableContacts) {
                        contactArrayAdapter.add(contact);
                    }
                }
            } else {
                // For a null or empty array the adapter is not cleared; only a label row is added.
                Contact label = new Contact();
                label.setDisplayName(getString(R.string.msg_recipient_label));
                contactArrayAdapter.add(label);
            }

            // if no contacts, display an error upon drop down press.
            if (contacts != null && contacts.length == 0) {
                spinnerContacts.setClickable(false);
                spinnerContacts.setOnTouchListener(new ContactOnTouchListener());
            }
        }

        /**
         * This ArrayAdapter class is needed in order to make the first element in the list disabled for selecting.
         */
        public class ContactArrayAdapter extends ArrayAdapter<Contact> {
            /**
             * Layout used for the closed spinner view in getView.
             */
            int viewLayout;

            public ContactArrayAdapter(Context context, int viewLayout) {
                super(context, viewLayout);
                this.viewLayout = viewLayout;
            }

            @Override
            public boolean isEnabled(int position) {
                // Index 0 is the label and cannot be picked from the dropdown.
                return position != 0;
            }

            @Override
            public boolean areAllItemsEnabled() {
                // Returning false tells the list that some rows may be disabled, so isEnabled is
                // consulted per row.
                return false;
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view;
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Position 0 uses a separate row layout whose text is never set.
                if (position == 0) {

                    view = vi.inflate(R.layout.empty_spinner_dropdown_row, parent,
                            false);
                } else {
                    view = vi.inflate(R.layout.form_filter_dropdown, parent,
                            false);
                    TextView spinnerLine = (TextView) view.findViewById(android.R.id.text1);
                    // Reads from the fragment's contactArrayAdapter, which is this same adapter
                    // instance.
                    spinnerLine.setText(contactArrayAdapter.getItem(position).getDisplayName());

                }
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycles convertView when given; a new view is inflated without a parent.
                View view = convertView;
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (view == null) {
                    view = vi.inflate(viewLayout, null);
                }
                TextView lbl = (TextView) view.findViewById(android.R.id.text1);
                // The closed spinner shows the selected entry's display name, which is the label
                // while nothing else is selected.
                lbl.setText(getItem(position).getDisplayName());
                return view;
            }
        }

        /**
         * This ArrayAdapter class is needed in order to make the first element in the list disabled for selecting.
         */
        public class TopicArrayAdapter extends ArrayAdapter<TopicType> {
            /**
             * Used by getView for the closed spinner view; the superclass always receives
             * form_filter_spinner_padleft, whatever resource is passed.
             */
            int viewResource;

            public TopicArrayAdapter(Context context, int resource) {
                super(context, R.layout.form_filter_spinner_padleft);
                viewResource = resource;
            }

            @Override
            public boolean isEnabled(int position) {
                // For valid positions this matches the contact adapter's check: only the label at
                // 0 is disabled.
                return position > 0;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view;
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (position == 0) {
                    view = vi.inflate(R.layout.empty_spinner_dropdown_row, parent,
                            false);
                } else {
                    view = vi.inflate(R.layout.form_filter_dropdown, parent,
                            false);
                    TextView spinnerLine = (TextView) view.findViewById(android.R.id.text1);
                    // Reads from the fragment's topicArrayAdapter, which is this same adapter
                    // instance.
                    spinnerLine.setText(topicArrayAdapter.getItem(position).getTitle());
                }
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (view == null) {
                    view = vi.inflate(viewResource, null);
                }
                TextView lbl = (TextView) view.findViewById(android.R.id.text1);
                // The closed spinner shows the selected topic's title, which is the label title
                // before a topic is picked.
                lbl.setText(getItem(position).getTitle());
                return view;
            }
        }

        /**
         * listener for Toptype spinner
         */
        public class TopicOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Upon successful selection of a topic, set the chosen topic type so that it can be used later in
                // sendEmail.
                if (pos > 0) {
                    // Position 0 is the label and is ignored, so chosenTopicType keeps its
                    // previous value, which may be null.
                    chosenTopicType = topicArrayAdapter.getItem(pos);

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        }

        /**
         * listener for contact spinner
         */
        public class ContactOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Only handle recipients when not called from a provider.
                // Upon successful selection of a contact, set the chosen contact so that it can be used later in
                // sendEmail.
                if (provider == null) {
                    // Runs only when no provider was given.
                    Contact contact = contactArrayAdapter.getItem(pos);
                    // The label row is built with only a display name set; an entry with a null id
                    // is never chosen.
                    if (contact.getId() != null) {
                        chosenContact = contact;
                        // A forward keeps the topic taken from the source message; any other mode
                        // replaces the topic list with the chosen contact's topics.
                        if (actionType == null || !actionType.equals(SecureMessage.ActionType.Forward)) {
                            populateTopicArrayAdpater(chosenContact);
                        }
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        }

        /**
         * listener for contact spinner when spinner is empty
         */
        public class ContactOnTouchListener implements View.OnTouchListener {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returned as false only on the empty-contacts path, so the touch is not consumed
                // there.
                boolean consumed = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // With an empty contact list a touch shows an explanation dialog and disables
                    // the spinner instead of opening it.
                    if (contacts.length == 0) {
                        // if contact list is empty, display an explanation and make the spinner unselectable
                        CustomAlertDialogFragment.showSimpleDialog(NewMessageFragment.this.getActivity(),
                                "noContactsDialog", R.string.composeMessage_no_contacts);
                        spinnerContacts.setEnabled(false);
                        return consumed;
                    } else {
                        // A non-empty list re-enables the spinner in case it was disabled earlier.
                        spinnerContacts.setEnabled(true);
                    }

                }
                // Every other event, and a touch with contacts, opens the spinner through
                // performClick and consumes the event.
                spinnerContacts.performClick();
                return true;
            }
        }

    }
}
