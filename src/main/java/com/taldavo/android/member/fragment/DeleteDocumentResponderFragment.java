/*
 * Deletes one document record on the server and reports success or failure to the hosting
 * activity. newInstance parcels the DocumentRecord into the arguments. onCreate copies it into a
 * field, and both sendRequest and handleRestClientResult depend on that field. The record's
 * document id is appended to the delete path, and the outcome is passed back together with the
 * same record so the caller knows which document it concerns.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.DocumentRecord;
import com.taldavo.android.member.util.Utils;

/**
 * Fragment wrapping the rest client call for deleting a document record
 */
public class DeleteDocumentResponderFragment  extends RestClientResponderFragment{
    public static final String TAG = DeleteDocumentResponderFragment.class.getSimpleName();

    private static final String DOCUMENT_RECORD = "documentRecord";
    private static final String DELETE_DOCUMENT_PATH = "/restws/mem/entities/healthSummary/documentRecord/";
    
    /**
     * Set in onCreate from the arguments. It must be loaded before sendRequest builds the path or
     * the result is reported.
     */
    private DocumentRecord documentRecord;
    
    /**
     * Interface used to notify document deletion result.
     */
    public interface DeleteDocumentListener {
        public void onDocumentDeleteSuccess(DocumentRecord documentRecordDeleted);
        public void onDocumentDeleteFailure(DocumentRecord documentRecordDeleted);
    }
    
    public static DeleteDocumentResponderFragment newInstance(DocumentRecord documentRecord) {
        DeleteDocumentResponderFragment fragment = new DeleteDocumentResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(DOCUMENT_RECORD, documentRecord);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	//grab the doc record from the caller out of the arguments bundle
    	documentRecord = getArguments().getParcelable(DOCUMENT_RECORD);
    }
    
    /**
     * Unchecked cast. The hosting activity must implement DeleteDocumentListener, or the cast
     * throws ClassCastException when a result is delivered.
     */
    public DeleteDocumentListener getListener() {
        return (DeleteDocumentListener)getActivity();
    }

    @Override
    public void sendRequest() {
    	MemberAppData maData = MemberAppData.getInstance();
    	
        String accountKey = maData.getAccountKey();
        String passCode = maData.getDeviceToken();
        
        // A document id "d7" yields "/restws/mem/entities/healthSummary/documentRecord/d7".
        StringBuilder endUri = new StringBuilder(DELETE_DOCUMENT_PATH).append(documentRecord.getDocumentId());
       
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), endUri.toString(), 4, accountKey, passCode, null);
    }

    /**
     * Only 200 counts as success. Any other code, including other 2xx codes, goes to
     * onDocumentDeleteFailure with the same record.
     */
    @Override
    public void handleRestClientResult(int code, String jsonToParse) {
    	if(code == 200) getListener().onDocumentDeleteSuccess(documentRecord); 
        else getListener().onDocumentDeleteFailure(documentRecord);
    }
}
