package com.taldavo.android.member.entities.matchmaker;

import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;

/**
 * Represents the status of the Matchmaker API.
 */
public class MatchmakerStatus {
	/**
	 * Represents the status of the matchmaker service
	 */
	public enum MatchmakerStatusCode {
		/**
		 * all providers in the list have been contacted and all were declined or timed out
		 */
		PROVIDER_LIST_EXHAUSTED,

		/**
		 * the matchmaker ticket has been created and queued
		 */
		CREATED,

		/**
		 * the ticket has been dequeued and picked up by the matchmaking service.
		 */
		TICKET_ACQUIRED,

		/**
		 * Indicates a patient has just been contacted because matchmaker service found an available provider
		 * The provider information and search type is also provided in this status code
		 */
		AWAITING_CONTACT_PERMISSION,

		/**
		 * Patient has allowed the service to contact the provider, awaiting a response from the provider
		 */
		CONTACTING_PROVIDER,

		/**
		 * the provider has accepted the matchmaker's offer to start a consult
		 */
		PROVIDER_ACCEPTED,

		PROVIDER_AVAILABLE,

		/**
		 * The matchmaker is in a cool down period.
		 */
		COOL_DOWN
	}

	private MatchmakerStatusCode matchmakerStatus;

	/**
	 * Free-form text. No set of allowed values is enforced here.
	 */
	private String providerSearchType;

	/**
	 * Provider and providerInfo are set independently of each other and of the status code.
	 * Nothing here makes them non-null for any particular status.
	 */
	private Provider provider;

	private ProviderInfo providerInfo;

	/**
	 * Boxed so it can stay null, which means something different from a count of zero. Unboxing a
	 * null value into a long throws NullPointerException.
	 */
	private Long firstAvailProvAskCount;

	/**
	 * Kept as raw text. This class does no parsing or checking, so callers must handle the format
	 * and a null value.
	 */
	private String firstAvailSearchEndTm;

	private String firstAvailSearchStartTm;

	public MatchmakerStatusCode getMatchmakerStatus() {
		return matchmakerStatus;
	}

	public void setMatchmakerStatus(MatchmakerStatusCode matchmakerStatus) {
		this.matchmakerStatus = matchmakerStatus;
	}

	public String getProviderSearchType() {
		return providerSearchType;
	}

	public void setProviderSearchType(String providerSearchType) {
		this.providerSearchType = providerSearchType;
	}

	public Provider getProvider() {
		return provider;
	}

	public void setProvider(Provider provider) {
		this.provider = provider;
	}

	public ProviderInfo getProviderInfo() {
		return providerInfo;
	}

	public void setProviderInfo(ProviderInfo providerInfo) {
		this.providerInfo = providerInfo;
	}

	public Long getFirstAvailProvAskCount() {
		return firstAvailProvAskCount;
	}

	public void setFirstAvailProvAskCount(Long firstAvailProvAskCount) {
		this.firstAvailProvAskCount = firstAvailProvAskCount;
	}

	public String getFirstAvailSearchEndTm() {
		return firstAvailSearchEndTm;
	}

	public void setFirstAvailSearchEndTm(String firstAvailSearchEndTm) {
		this.firstAvailSearchEndTm = firstAvailSearchEndTm;
	}

	public String getFirstAvailSearchStartTm() {
		return firstAvailSearchStartTm;
	}

	public void setFirstAvailSearchStartTm(String firstAvailSearchStartTm) {
		this.firstAvailSearchStartTm = firstAvailSearchStartTm;
	}
}
