package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.chat.ChatItem;
import com.taldavo.android.member.entities.chat.ChatItems;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Add a chat item message for the current engagement.
 */
public class AddChatItemResponderFragment extends RestClientResponderFragment {
	
	private static final String	ENGAGEMENT_INFO = "engagementInfo";
	private static final String	MESSAGE = "message";
	private static final String	ORDINAL = "ordinal";
	
	private static final String	VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
	private static final String ADD_CHAT_ITEM_PATH = "/addChatItem/";
	
	/**
	 * Receives the chat items returned by the server after the add.
	 */
	public interface OnChatItemAddedListener {
		void onChatItemAdded(List<ChatItem> chatItems);
	}
	
	protected static final String LOG_TAG = AddChatItemResponderFragment.class.getName();

	/**
	 * Returns a new instance of the add chat item responder.
	 * @param engagementInfo The current engagement information
	 * @param message User's chat item message
	 * @param ordinal Ordinal value of chat item, only for live
	 */
	public static AddChatItemResponderFragment newInstance(EngagementInfo engagementInfo, String message, Long ordinal) {
		AddChatItemResponderFragment responder = new AddChatItemResponderFragment();
		
		Bundle args = new Bundle();
		args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
		args.putString(MESSAGE, message);
		// The ordinal is optional; when it is null, no key is stored.
		if (ordinal != null) {
			args.putLong(ORDINAL, ordinal);
		}
		responder.setArguments(args);
		return responder;
	}
	
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Called only to fail early with ClassCastException if the activity does not implement the
		// listener.
		getListener();
	}
	
	/**
	 * Returns listener that handles when the chat item has been added.
	 * 
	 * @return listener Object that handles when the chat item has been added.
	 */
	public OnChatItemAddedListener getListener() {
		return (OnChatItemAddedListener) getActivity();
	}
	

	@Override public void handleRestClientResult(int statusCode, String jsonResponse) {
		// A 200 with a null body goes to the generic error handler, the same as a failed status.
		if (statusCode == HttpURLConnection.HTTP_OK && jsonResponse != null) {
			
			Gson gson = new Gson();
			ChatItems chatItems = gson.fromJson(jsonResponse, ChatItems.class);
			getListener().onChatItemAdded(chatItems.getChatItems());
		} else {
			handleRestClientError(statusCode, jsonResponse);
		}
	}
	
	@Override public void sendRequest() {
		MemberAppData appData = MemberAppData.getInstance();
		
		Bundle args = getArguments();
		EngagementInfo engagementInfo = (EngagementInfo) args.getParcelable(ENGAGEMENT_INFO);
		String chatItemMessage = args.getString(MESSAGE);
		// When no ordinal was stored, getLong returns 0, so 0 is sent as the ordinal.
		Long ordinal = args.getLong(ORDINAL);
		
		String userId = appData.getAccountKey();
		String password = appData.getDeviceToken();
		
		String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
		
		Bundle params = new Bundle();
		params.putString(MESSAGE, chatItemMessage);
		params.putLong(ORDINAL, ordinal);
		
		// For example, encrypted id abc gives
		// /restws/mem/entities/vidyoEngagement/abc/addChatItem/.
		String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + ADD_CHAT_ITEM_PATH;
		
		requestData(baseUrl, path, 3, userId, password, params);
	}
}
