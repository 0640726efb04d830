/*
 * Requests that the server build an engagement and hands the result, enriched with the caller's
 * own inputs, to the hosting activity. One newInstance starts from a provider and the other from
 * an on-demand specialty, and both stage their inputs in the arguments. sendRequest sends only
 * ids: the specialty or the provider, plus an optional dependent. On a 200 with a body, the
 * response is parsed with a yyyy-MM-dd date format. Then addRequestDataToEngagementResource copies
 * the staged inputs onto it, and only after that is the listener notified. Other outcomes go to
 * handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

/**
 * Fragment wrapping the rest client call that builds an engagement.
 */
public class EngagementBuilderResponderFragment extends RestClientResponderFragment {
	public interface OnEngagementBuilderListener {
		public void onEngagementRetrieved(EngagementResource engResource);
	}
	
	private static final String ENGAGEMENT_BUILDER_PATH = "/restws/mem/entities/engagementbuilder/buildengagement";
	
	private static final String PROVIDER = "provider";
	private static final String PROVIDER_ID = "providerId";
	private static final String DEPENDENT = "dependent";
	private static final String DEPENDENT_ID = "dependentId";
	private static final String ONDEMAND_SPECIALTY = "onDemandSpecialty";
	private static final String ONDEMAND_SPECIALTY_ID = "onDemandSpecialtyId";
	private static final String TRANSFER_FROM_ENGAGEMENT_ID = "transferFromEngagementId";
	private static final String PHONE_NUMBER = "phoneNumber";
	private static final String OTHER_PROVIDERS_AVAILABLE = "otherProvidersAvailable";
    private static final String GUEST_EMAILS = "guestEmails";
	
	/**
	 * The provider is stored even when it is null. The dependent and the transfer-from engagement
	 * id are stored only when they are non-null, so absent ones come back as null later.
	 */
	public static EngagementBuilderResponderFragment newInstance(Provider provider,  Dependent dep, Identity transferFromEngagementId, String phoneNumber, boolean otherProvidersAvailable, ArrayList<String> guestEmails) {
		EngagementBuilderResponderFragment fragment = new EngagementBuilderResponderFragment();

		// Stage the execution parameters
		Bundle params = new Bundle();
		params.putParcelable(PROVIDER, provider);
		if(dep != null) params.putParcelable(DEPENDENT, dep);
		if(transferFromEngagementId != null) params.putParcelable(TRANSFER_FROM_ENGAGEMENT_ID, transferFromEngagementId);
		params.putString(PHONE_NUMBER, phoneNumber);
		params.putBoolean(OTHER_PROVIDERS_AVAILABLE, otherProvidersAvailable);
        params.putStringArrayList(GUEST_EMAILS, guestEmails);
		fragment.setArguments(params);

		return fragment;
	}
	
	/**
	 * This path never stores a provider or a transfer id, and it forces otherProvidersAvailable to
	 * false.
	 */
	public static EngagementBuilderResponderFragment newInstance(OnDemandSpecialty onDemandSpecialty, Dependent dependent, String phoneNumber, ArrayList<String> guestEmails) {
		EngagementBuilderResponderFragment fragment = new EngagementBuilderResponderFragment();
		
		// Stage the execution parameters
		Bundle params = new Bundle();
		params.putParcelable(ONDEMAND_SPECIALTY, onDemandSpecialty);
		if(dependent != null) params.putParcelable(DEPENDENT, dependent);
		params.putString(PHONE_NUMBER, phoneNumber);
		params.putBoolean(OTHER_PROVIDERS_AVAILABLE, false);
        params.putStringArrayList(GUEST_EMAILS, guestEmails);
	
		fragment.setArguments(params);		
		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListener();
	}
	
	public OnEngagementBuilderListener getListener() {
		return (OnEngagementBuilderListener)getActivity();
	}	

	
	/**
	 * Copies the request arguments onto the retrieved engagement resource.
	 */
	private void addRequestDataToEngagementResource(EngagementResource engResource) {
		//grab the args off the fragment object
		Bundle arguments = getArguments();
		OnDemandSpecialty onDemandSpecialty = arguments.getParcelable(ONDEMAND_SPECIALTY);
		Dependent dependent = arguments.getParcelable(DEPENDENT);
		Identity transferFromEngagementId = arguments.getParcelable(TRANSFER_FROM_ENGAGEMENT_ID);
		String phoneNumber = arguments.getString(PHONE_NUMBER);
		boolean otherProvidersAvailable = arguments.getBoolean(OTHER_PROVIDERS_AVAILABLE);
		ArrayList<String> guestEmails = arguments.getStringArrayList(GUEST_EMAILS);
		
		//attach it to the engagement resource
		engResource.setOnDemandSpecialty(onDemandSpecialty);
		engResource.setDependent(dependent);
		engResource.setTransferFromEngagementIdentity(transferFromEngagementId);
		engResource.setPhoneNumber(phoneNumber);
		engResource.setOtherProvidersAvailable(otherProvidersAvailable);
		engResource.setInviteEmails(guestEmails);
	}
	
	@Override
	public void sendRequest() {
		MemberAppData maData = MemberAppData.getInstance();
		
        String accountKey = maData.getAccountKey();  
		String passCode = maData.getDeviceToken();
        
        Bundle args = getArguments();
        
        Provider provider = args.getParcelable(PROVIDER);
		OnDemandSpecialty onDemandSpecialty = args.getParcelable(ONDEMAND_SPECIALTY);
		Dependent dependent = args.getParcelable(DEPENDENT);		
		
        Bundle bundle = new Bundle();
        // The specialty takes precedence. A provider id is sent only when no specialty was staged,
        // and if both are null neither id is sent.
        if(onDemandSpecialty != null) bundle.putString(ONDEMAND_SPECIALTY_ID, onDemandSpecialty.getId().getEncryptedId());
        else if(provider != null) bundle.putString(PROVIDER_ID, provider.getId().getEncryptedId());

        if(dependent != null) bundle.putString(DEPENDENT_ID, dependent.getId().getEncryptedId());
        // Phone number, guest emails and the transfer id are not sent to the server. They are
        // restored onto the response afterwards.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), ENGAGEMENT_BUILDER_PATH, 1, accountKey, passCode, bundle);
	}
	
	@Override
	public void handleRestClientResult(int code, String jsonToParse) {
		if(code == 200 && jsonToParse != null)  {
			GsonBuilder gsonBuilder = new GsonBuilder();
	    	// Date fields in the response are parsed with the pattern "yyyy-MM-dd".
	    	gsonBuilder.setDateFormat("yyyy-MM-dd");
	    	Gson gson = gsonBuilder.create();
	    	
			EngagementResource engResource = gson.fromJson(jsonToParse, EngagementResource.class);
			// Request data is attached before the callback, so the listener always receives a
			// resource that carries phone, dependent and invite emails.
			addRequestDataToEngagementResource(engResource);
			getListener().onEngagementRetrieved(engResource);
		}
		else handleRestClientError(code, jsonToParse);
	}
}
