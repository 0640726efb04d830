package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;

import org.apache.http.HttpStatus;

/**
 * The Class AttachmentResponderFragment.
 */
public class AttachmentResponderFragment extends RestClientResponderFragment {

	/**
	 * The listener interface for receiving OnAttachmentUpdated events. The
	 * class that is interested in processing a OnAttachmentUpdated event
	 * implements this interface, and the object created with that class is
	 * registered with a component using the component's method. When the
	 * OnAttachmentUpdated event occurs, that object's appropriate method is
	 * invoked.
	 */
	public interface OnMessageAttachmentUpdatedListener {

		/**
		 * On attachment detail updated.
		 * 
		 * @param attachment
		 *            the attachment
		 * @param attachmentPos
		 *            the attachment position
		 */
		void onAttachmentDetailUpdated(byte[] attachment, int attachmentPos);
	}

	/** The Constant ATTACHMENT_RESPONDER_TAG. */
	public static final String ATTACHMENT_RESPONDER_TAG = "AttachmentResponderFragment";

	/** The Constant ENCRYPTED_ID. */
	private static final String ENCRYPTED_ID = "encryptedId";

	/** The Constant ATTACHMENT_POS. */
	private static final String ATTACHMENT_POS = "attachmentPos";

	/** The Constant SECURE_MESSAGE_ATTACHMENT_PATH. */
	private static final String SECURE_MESSAGE_ATTACHMENT_PATH = "/restws/mem/entities/attachment/";

	/** The Constant REQUIRED_PERMISSIONS. */
	private static final String[] REQUIRED_PERMISSIONS = new String[] {
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
			android.Manifest.permission.READ_EXTERNAL_STORAGE };

	/** The attachment. */
	private byte[] attachment;

	/** The attachment pos. */
	private int attachmentPos = -1;

	/**
	 * Instantiates a new attachment responder fragment.
	 */
	public AttachmentResponderFragment() {
	}

	/**
	 * New instance.
	 * 
	 * @param attachmentId
	 *            the attachment id
	 * @param attachmentPos
	 *            the attachment pos
	 * @return the attachment responder fragment
	 */
	public static AttachmentResponderFragment newInstance(
			Identity attachmentId, int attachmentPos) {
		AttachmentResponderFragment fragment = new AttachmentResponderFragment();

		Bundle args = new Bundle();
		// attachmentId must be non-null. Its encrypted id becomes the last path segment of the
		// request.
		args.putString(ENCRYPTED_ID, attachmentId.getEncryptedId());
		args.putInt(ATTACHMENT_POS, attachmentPos);
		fragment.setArguments(args);

		return fragment;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.taldavo.android.member.fragment.RestClientResponderFragment
	 * #onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Make sure the parent activity has implemented the callback interface
		// for this fragment
		getListener();
	}

	/**
	 * Gets the listener.
	 * 
	 * @return the listener
	 */
	public OnMessageAttachmentUpdatedListener getListener() {
		// The cast throws ClassCastException if the hosting activity does not implement the
		// listener.
		return (OnMessageAttachmentUpdatedListener) getActivity();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.taldavo.android.member.fragment.RestClientResponderFragment#
	 * onRestClientResult(int, byte[])
	 */
	@Override
	public void onRestClientResult(int httpStatus, byte[] result) {
		// The raw bytes are kept in this field because the base class is handed null instead of
		// the body. handleRestClientResult reads this field, never its result argument.
		this.attachment = result;

		// The string result passed on is always null for this fragment.
		super.onRestClientResult(httpStatus, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.taldavo.android.member.fragment.RestClientResponderFragment
	 * #clearCache()
	 */
	@Override
	public void clearCache() {
		super.clearCache();

		// Dropping the bytes means a later 200 with no fresh body falls into the error branch.
		this.attachment = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.taldavo.android.member.fragment.RestClientResponderFragment
	 * #handleRestClientResult(int, java.lang.String)
	 */
	@Override
	public void handleRestClientResult(int httpStatus, String result) {
		// A 200 with no bytes is treated as an error, not as an empty attachment.
		if (httpStatus == HttpStatus.SC_OK && attachment != null) {
			getListener().onAttachmentDetailUpdated(attachment, attachmentPos);
		} else if (httpStatus == HttpStatus.SC_NOT_FOUND) {
			// A 404 shows a dialog only; the listener is not called and handleRestClientError is
			// skipped.
			CustomAlertDialogFragment.showSimpleDialog(getActivity(),
					"attachment_error",
					getString(R.string.readMessage_attachment_notFound));
		} else {
			String resultString = null;
			if (attachment != null) {
				// The bytes are decoded with the platform default charset only so the error
				// handler gets text.
				resultString = new String(attachment);
			}
			handleRestClientError(httpStatus, resultString);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.taldavo.android.member.fragment.RestClientResponderFragment
	 * #sendRequest()
	 */
	@Override
	public void sendRequest() {

		Bundle args = getArguments();
		String attachmentEncryptedId = args.getString(ENCRYPTED_ID);
		// attachmentPos is set only here. Before the first sendRequest it holds -1, and that value
		// would reach the listener.
		this.attachmentPos = args.getInt(ATTACHMENT_POS);

		MemberAppData memberAppData = MemberAppData.getInstance();
		String username = memberAppData.getAccountKey();
		if (username != null) {
			String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
			String password = memberAppData.getDeviceToken();

			// -- The REST path for this request
			String path = SECURE_MESSAGE_ATTACHMENT_PATH + attachmentEncryptedId;

			// An empty bundle is passed, so no parameters are added.
			Bundle params = new Bundle();

			requestData(baseUrl, path, 1, username,
					password, params);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.taldavo.android.member.fragment.RestClientResponderFragment#getRequiredPermissions
	 * ()
	 */
	@Override
	protected String[] getRequiredPermissions() {
		// One shared static array is returned to every instance.
		return REQUIRED_PERMISSIONS;
	}

}
