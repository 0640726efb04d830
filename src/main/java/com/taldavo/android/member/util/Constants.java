/*
 * Holds shared static final constants: string keys for stored settings, location fields and
 * branding values, integer request codes, a default phone mask and a startup value. Callers read
 * them without creating an instance.
 */
package com.taldavo.android.member.util;

public class Constants {

	// constant labels to store info in preferences file
	public static final String PREFS_NAME = "MyPrefsFile";

	/**
	 * Key strings mix a my_ prefix with bare names. Each value must be kept exactly as written,
	 * since changing one stops reads of anything stored under the old key.
	 */
	public static final String MY_DEVICE_ID = "my_device_id";
	public static final String MY_DEVICE_TOKEN = "my_device_token";
	public static final String USERNAME = "my_username";
	public static final String LANGUAGE_KEY = "language_key";
	public static final String CHOSEN_PROVIDER_ID = "my_provider_id";
	public static final String CHOSEN_PROVIDER_NAME = "my_provider_name";
	public static final String CHOSEN_PROVIDER_SPECIALTY = "my_provider_specialty";
	public static final String CHOSEN_PROVIDER_IMAGE = "my_provider_image";
	public static final String CHOSEN_INSTALLATION_NAME = "my_installation_name";
	public static final String CHOSEN_INSTALLATION_BASE_URL = "my_installation_base_url";
	/**
	 * Key to persist member data
	 */
	public static final String MEMBER_APP_DATA = "member_app_data";
	/**
	 * These two keys use different styles, camelCase and snake_case, so the string must match
	 * exactly when reading or writing.
	 */
	public static final String CONFLICTING_PAIRED_ACCOUNT = "conflictingPairedAccount";
	public static final String MATCHING_ACCOUNTS_FOUND = "matching_accounts_found";

	/**
	 * Six location field keys. The country and state keys carry a locationAddress prefix, while
	 * the city and zip code keys do not.
	 */
	public static final String LOCATION_ADDRESS1 = "locationAddress1";
	public static final String LOCATION_ADDRESS2 = "locationAddress2";
	public static final String LOCATION_CITY = "locationCity";
	public static final String LOCATION_ZIP_CODE = "locationZipCode";
	public static final String LOCATION_COUNTRY = "locationAddressCountry";
	public static final String LOCATION_STATE = "locationAddressState";

	public static final String TIMEZONE = "member_timezone";
	public static final String DUAL_PANE = "dualPane";
	public static final String UMBRELLA_REST_WS_URL = "umbrella_restws_url";
	public static final String ONLINE_CARE_BASE_URL = "online_care_base_url";

	public static final String RESET = "reset";

	// branding keys
	public static final String BRANDING_LOGO = "logo";
	/**
	 * Branding key values are camelCase, unlike most of the keys above.
	 */
	public static final String BRANDING_TILE = "tile";
	public static final String BRANDING_OPEN_CONSUMER_ACCESS = "openConsumerAccess";
	public static final String BRANDING_PROVIDERS_LIST_TIMEOUT = "providersListTimeout";
	public static final String BRANDING_ANON_WRAPUP_TIMEOUT = "anonWrapUpTimeout";
	public static final String BRANDING_POLLING_INTERVAL = "pollingInterval";
	public static final String BRANDING_LOCALIZED_QC_HEADER_TEXTS = "localizedQcHeaderTexts";
	public static final String BRANDING_LOCALIZED_QC_SUBHEADER_TEXTS = "localizedQcSubHeaderTexts";

	/**
	 * Four tile keys numbered 1 to 4, listed next to the numOfTiles key.
	 */
	public static final String BRANDING_QC_TILE_1 = "qcTile1";
	public static final String BRANDING_QC_TILE_2 = "qcTile2";
	public static final String BRANDING_QC_TILE_3 = "qcTile3";
	public static final String BRANDING_QC_TILE_4 = "qcTile4";
	public static final String BRANDING_NUM_OF_TILES = "numOfTiles";
	public static final String BRANDING_QC_HEADER_TEXT = "qcHeaderText";
	public static final String BRANDING_QC_SUBHEADER_TEXT = "qcSubHeaderText";
	public static final String BRANDING_STARTUP_VIEW = "startupView";

	public static final String BRANDING_LAST_UPDATED = "lastUpdated";
	public static final String BRANDING_FORCE_WIFI_VIDYO_CONNECTIVITY = "forceWifiVidyoConnectivity";
	
	public static final String ACCOUNT_ID = "accountId";

	/**
	 * Fixed at -1; comparisons should use this constant rather than a literal.
	 */
	public static final int DEFAULT_STATE_ID = -1;

	// values used for communicating between activities during result return
	public static final int KILL_SELF = 100;
	/**
	 * These codes continue from KILL_SELF at 100 through 103. They stay apart from the 0 to 4
	 * Integer request codes below, so the two sets never share a value.
	 */
	public static final int LOGIN_REQUEST = 101;
	public static final int CHANGE_LOCATION_REQUEST = 102;
	public static final int UPDATED_TERMS_OF_USE_REQUEST = 103;

	/**
	 * Ten # positions, with fixed brackets, a space and a hyphen around them.
	 */
	public static final String DEFAULT_PHONE_MASK = "(###) ###-####";

	/**
	 * A value rather than a key name, capitalised unlike the keys above.
	 */
	public static final String STARTUP_QUICK_CONNECT = "QuickConnect";

	//*************** RequestCode types ****************//

	/**
	 * RequestCode for enrollment
	 */
	public static final Integer ENROLLMENT_REQUEST = 0;
	/**
	 * RequestCode for adding a dependent
	 */
	public static final Integer ADD_DEPENDENT_REQUEST = 1;
	/**
	 * RequestCode for editing a dependent
	 */
	public static final Integer EDIT_DEPENDENT_REQUEST = 2;
	/**
	 * RequestCode for choosing who a request is for
	 */
	public static final Integer CHOOSE_WHO_REQUEST = 3;
	/**
	 * RequestCode for adding or linking a dependent
	 */
	public static final Integer ADD_OR_LINK_DEPENDENT_REQUEST = 4;


}
