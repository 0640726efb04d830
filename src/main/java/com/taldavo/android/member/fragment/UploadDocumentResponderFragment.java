/*
 * Uploads one document, chosen by a content Uri, as a health-summary document record and reports
 * the outcome to the hosting activity. The factory stores the Uri and the dependent id in the
 * arguments, and onCreate copies the Uri into a field that both sendRequest and
 * handleRestClientResult read, so onCreate must run before either of them. sendRequest builds a
 * resource bundle from the Uri and signs the request with the member's account key and device
 * token. handleRestClientResult turns the response code into either a parsed DocumentRecord or an
 * UploadDocumentFailureReason and passes it to the activity, which must implement
 * UploadAttachmentListener.
 */
package com.taldavo.android.member.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.DocumentRecord;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

public class UploadDocumentResponderFragment extends RestClientResponderFragment {

    public static final String TAG = UploadDocumentResponderFragment.class.getSimpleName();
    private static final String MEDIA = "media";
    private static final String DEPENDENT_ID = "dependentId";
    private static final String UPLOAD_PATH = "/restws/mem/entities/healthSummary/documentRecord";
    private static final String FILE_NAME = "filename";
    private static final String MIME_TYPE = "mimeType";
    private static final String ARG_DOCUMENT_URI = "documentUri";
    /**
     * Both listener callbacks pass this Uri back, so the activity can tell which document the
     * result belongs to.
     */
    private Uri documentUri;
    UploadAttachmentListener listener;

    public static UploadDocumentResponderFragment newInstance(Uri documentUri, String dependentId) {
        UploadDocumentResponderFragment fragment = new UploadDocumentResponderFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_DOCUMENT_URI, documentUri);
        bundle.putString(DEPENDENT_ID, dependentId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public UploadDocumentResponderFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        documentUri = getArguments().getParcelable(ARG_DOCUMENT_URI);
    }

    public interface UploadAttachmentListener {

        public void onDocumentUploadSuccess(Uri fileUri, DocumentRecord documentRecord);

        public void onDocumentUploadFailure(Uri fileUri, UploadDocumentFailureReason failureReason);
    }

    public enum UploadDocumentFailureReason {
        // Reasons corresponding to errors from the server
        FILE_TYPE_INVALID, FILE_VIRUS_SCAN_FAILED, DEPENDENT_NOT_FOUND, CONFLICT,
        // Reasons corresponding to local errors.
        NETWORK, // Could not contact the server.
        UNKNOWN // Unknown reason. This may occur if the server returns a type of error that we're
                // not currently handling.
    }

    /**
     * The activity is cast on every call, so an activity that does not implement
     * UploadAttachmentListener throws ClassCastException only when a result is delivered.
     */
    public UploadAttachmentListener getListener() {
        return (UploadAttachmentListener) this.getActivity();
    }

    @Override
    public boolean showProgressDialog() {
        return false;
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        // Both 201 and 202 count as success; Gson returns null for a null body, so the listener
        // can receive a null DocumentRecord.
        if (responseCode == 202 || responseCode == 201) {
            // logic here will be handled in the activity
            Gson gson = new Gson();
            DocumentRecord documentRecord = gson.fromJson(responseBody, DocumentRecord.class);
            getListener().onDocumentUploadSuccess(documentUri, documentRecord);
        } else {
            // Starts as UNKNOWN, so any code the switch does not name, for example 403, is
            // reported as UNKNOWN.
            UploadDocumentFailureReason failureReason = UploadDocumentFailureReason.UNKNOWN;
            switch (responseCode) {
                // Only a 400 body is parsed. Just the two olc errors below change the reason. A
                // parse failure, a null error or a null olcError (the enum switch then throws
                // NullPointerException) is logged and leaves UNKNOWN.
                case 400:
                    try {
                        Gson gson = new Gson();
                        RestClientError error = gson.fromJson(responseBody, RestClientError.class);
                        RestClientErrorReason olcError = error.getOlcError();
                        switch (olcError) {
                            case FILE_TYPE_INVALID:
                                failureReason = UploadDocumentFailureReason.FILE_TYPE_INVALID;
                                break;
                            case FILE_VIRUS_SCAN_FAILED:
                                failureReason = UploadDocumentFailureReason.FILE_VIRUS_SCAN_FAILED;
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        LogUtil.w(TAG, "Unknown reason for upload failure", e);
                    }
                    break;
                case 409:
                    failureReason = UploadDocumentFailureReason.CONFLICT;
                    break;
                case 404:
                    failureReason = UploadDocumentFailureReason.DEPENDENT_NOT_FOUND;
                    break;
                // Listed explicitly, but it gives the same result as the UNKNOWN default.
                case 500:
                    failureReason = UploadDocumentFailureReason.UNKNOWN;
                    break;
                // A code of 0 means no HTTP response came back; it maps to NETWORK, which the enum
                // describes as not reaching the server.
                case 0:
                    failureReason = UploadDocumentFailureReason.NETWORK;
                    break;
            }
            getListener().onDocumentUploadFailure(documentUri, failureReason);
        }
    }

    @Override
    public void sendRequest() {
        Bundle bundle = getArguments();
        Bundle resource = new Bundle();
        FragmentActivity context = getActivity();
        // The name and MIME type are looked up from the Uri through the activity, so the fragment
        // must still be attached when the request is sent.
        String fileName = Utils.getNameFromUri(documentUri, context.getContentResolver());
        String mimeType = Utils.getMimeTypeFromUri(documentUri, context);
        String dependentId = bundle.getString(DEPENDENT_ID);
        resource.putString(FILE_NAME, fileName);
        resource.putString(MIME_TYPE, mimeType);
        resource.putString(DEPENDENT_ID, dependentId);
        // The media entry carries the Uri as a string, and its key is also passed as the last
        // argument to requestData.
        resource.putString(MEDIA, documentUri.toString());

        MemberAppData memberAppData = MemberAppData.getInstance();
        // Unlike the anonymous requests, this upload is authenticated as the member: the account
        // key is the user and the device token is the password.
        String user = memberAppData.getAccountKey();
        String password = memberAppData.getDeviceToken();
        String baseUrl = Utils.getOnlineCareBaseUrl(context);
        requestData(baseUrl, UPLOAD_PATH, 5, user, password, resource, MEDIA);
    }
}
