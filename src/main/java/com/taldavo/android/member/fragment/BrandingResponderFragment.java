/*
 * Gets branding settings, tile and logo images for the member app, and publishes them as the
 * shared Branding in MemberAppData before telling the hosting activity. sendRequest asks for a
 * manifest, and handleRestClientResult compares its "updated" stamp with the one kept in the
 * "MyPrefsFile" preferences. If they match, loadBranding rebuilds Branding from those preferences
 * and the PNG files in the private "branding" directory. Otherwise BrandingContentDownloadTask
 * downloads a zip bundle, fills the shared Branding from its images and Branding.xml, and saves it
 * through saveBranding. The stamp is held in the updated field between the manifest step and that
 * save, and every outcome reaches the activity through OnBrandingUpdatedListener.
 */
package com.taldavo.android.member.fragment;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.taldavo.android.member.amwell.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.quickconnect.Branding;
import com.taldavo.android.member.entities.quickconnect.Tile;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.taldavo.android.member.util.VersionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class BrandingResponderFragment extends RestClientResponderFragment {

	protected final static String LOG_TAG = BrandingResponderFragment.class.getName();
	
    /**
     * Path of the zip bundle; onActivityCreated joins it to the base URL to form bundleUrl.
     */
    private static final String BRANDING_PATH = "/restws/anon/entities/branding";
    /**
     * Path of the manifest JSON that sendRequest fetches to learn whether the stored branding is
     * current.
     */
    private static final String BRANDING_MANIFEST_PATH = "/restws/anon/entities/branding/manifest";
    
    /**
     * Kept so that onDestroy can cancel a download that is still running.
     */
    BrandingContentDownloadTask task;
    /**
     * Manifest stamp set by handleRestClientResult and written as "lastUpdated" at the end of
     * saveBranding, so a later manifest with the same stamp skips the download.
     */
    private String updated;
    /**
     * Built in onActivityCreated; the download task reads it, so the task has to start after the
     * activity is created.
     */
    private String bundleUrl;
    
    /**
     * Static, so it is shared by every instance and set only by newInstance; it holds the
     * application context, which handleRestClientResult uses for its error Toast.
     */
    private static Context context;
    
    public static BrandingResponderFragment newInstance(Context ctx) {
    	context = ctx.getApplicationContext();
    	final BrandingResponderFragment fragment = new BrandingResponderFragment();
        return fragment;
    }

	@Override
    public void onDestroy() {
		LogUtil.d(LOG_TAG, "onDestroy called");
	    if (task != null) {
	    	LogUtil.d(LOG_TAG, "killing task");
	        // With false, a doInBackground that is already running is not interrupted. AsyncTask
	        // then calls onCancelled instead of onPostExecute, so the listener gets no callback.
	        task.cancel(false);
	    }
			
	    super.onDestroy();
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bundleUrl = Utils.getOnlineCareBaseUrl(getActivity()) + BRANDING_PATH;
		// The return value is dropped; the cast inside getListener makes a host that does not
		// implement OnBrandingUpdatedListener fail here, before any request is made.
		getListener();
	}
	
    /**
     * Interface to support notifications of branding update events.
     */
    public interface OnBrandingUpdatedListener {
        void onBrandingUpdated();
        void onBrandingFailed();
    }

    /**
     * Get a listener for this fragment's events.
     */
    public OnBrandingUpdatedListener getListener() {
        // Returns null once the fragment is detached; onPostExecute relies on that to skip
        // callbacks.
        return (OnBrandingUpdatedListener) getActivity();
    }		
		
	@Override
	public void handleRestClientResult(int code, String result) {
		// A code other than 200, or a null body, goes straight to onBrandingFailed without
		// touching stored branding.
		if (code == 200 && result != null) {
			try {
				JSONObject root = new JSONObject(result);
				JSONObject versions = root.getJSONObject("versions");
				// Only the "I1.0.0" entry is read. A missing key throws JSONException, which only
				// shows a Toast, so the listener then gets neither callback.
				JSONObject version = versions.getJSONObject("I1.0.0");
				updated = version.getString("updated");
				final SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsFile", 0);
				String lastUpdated = settings.getString("lastUpdated", "");
				// When the stored stamp equals the manifest stamp, branding is rebuilt offline
				// from preferences and files; any other stored value starts a full download.
				if (lastUpdated.equals(updated)) {
					loadBranding();
				} else {
					requestBrandingInfoConnection();
				}
				
			} catch (JSONException je) {
				Toast.makeText(context, je.getMessage(), Toast.LENGTH_SHORT).show();
			}
		} else {
			getListener().onBrandingFailed();
		}
	}
	
	@Override
	public void sendRequest() {
		String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
        final String umbrellaSiteRestwsUser = getString(R.string.umbrella_site_restws_user);
        final String umbrellaSiteRestwsPassword = getString(R.string.umbrella_site_restws_password);
        // The response comes back through handleRestClientResult; the credentials come from the
        // same string resources the download task sends as headers.
        requestData(baseUrl, BRANDING_MANIFEST_PATH, 1, umbrellaSiteRestwsUser, umbrellaSiteRestwsPassword, null);	
	}
	
	private void requestBrandingInfoConnection() {
		// A new task is created on every call because an AsyncTask can be executed only once.
		task = new BrandingContentDownloadTask();
		task.execute();
	}
	
	/**
	 * Runs on the download task's background thread and needs getActivity() to be non-null. Each
	 * value is committed separately, and "lastUpdated" is written last. If anything before it
	 * throws, the old stamp stays, and the next manifest with the new stamp triggers another
	 * download.
	 */
	private void saveBranding(Branding branding) {
    	LogUtil.d(LOG_TAG, "saving branding");
    	final SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsFile", 0);
    	settings.edit().putString("startupView", branding.getStartupView()).commit();
    	settings.edit().putInt("anonWrapUpTimeout", branding.getAnonWrapUpTimeout()).commit();
    	settings.edit().putInt("providersListTimeout", branding.getProvidersListTimeout()).commit();
    	settings.edit().putInt("pollingInterval", branding.getPollingInterval()).commit();
    	settings.edit().putBoolean("forceWifiVidyoConnectivity", branding.isForceWifiVidyoConnectivity()).commit();
    	settings.edit().putBoolean("openConsumerAccess", branding.isOpenConsumerAccess()).commit();
    	settings.edit().putString("qcHeaderText", branding.getQcHeaderText()).commit();
    	settings.edit().putString("qcSubHeaderText", branding.getQcSubheaderText()).commit();
    	settings.edit().putInt("numOfTiles", branding.getNumOfTiles()).commit();
    	Tile[] tiles = branding.getTiles();
    	ContextWrapper cw = new ContextWrapper(getActivity());
    	File directory = cw.getDir("branding", Context.MODE_PRIVATE);
    	// Key numbers are 1-based: tiles[0] goes to tile1.png, qcTile1ProviderType and
    	// qcTile1DisplayName, which is the scheme loadBranding reads back.
    	int index = 1;
    	for ( int i= 0; i < tiles.length ; i++) {
    		Tile tile = tiles[i];
    		String imagePath = "tile" + index + ".png";
    		String providerTypePath = "qcTile" + index + "ProviderType";
    		String displayNamePath = "qcTile" + index + "DisplayName";
    		// saveImage swallows its own errors, so a tile whose image cannot be written still has
    		// its text saved.
    		saveImage(tile.getImage(), directory.getAbsolutePath(), imagePath);
    		settings.edit().putString(providerTypePath, tile.getProviderType()).commit();
    		settings.edit().putString(displayNamePath, tile.getDisplayName()).commit();
    		index++;
    	}
    	// No logo in the bundle leaves any earlier logo.png on disk, and loadBranding will still
    	// load that file.
    	if (branding.getLogo() != null) {
    		saveImage(branding.getLogo(), directory.getAbsolutePath(), "logo.png");
    	}
    	settings.edit().putString("lastUpdated", updated).commit();
	}
	
	/**
	 * Rebuilds Branding from preferences, using defaults for keys never saved ("ProviderList",
	 * 180, 180, 30, true, true, the header resource strings, zero tiles). It then replaces the
	 * shared Branding in MemberAppData and calls onBrandingUpdated. It is reached when the
	 * manifest stamp matches, or from onPostExecute when a failed download falls back to saved
	 * data.
	 */
	private void loadBranding() {
    	LogUtil.d(LOG_TAG, "loading branding");		
		final MemberAppData memAppData = MemberAppData.getInstance();
		Branding branding = new Branding();
    	final SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsFile", 0);
    	branding.setStartupView(settings.getString("startupView", "ProviderList"));
    	branding.setAnonWrapUpTimeout(settings.getInt("anonWrapUpTimeout", 180));
    	branding.setProvidersListTimeout(settings.getInt("providersListTimeout", 180));
    	branding.setPollingInterval(settings.getInt("pollingInterval", 30));
    	branding.setForceWifiVidyoConnectivity(settings.getBoolean("forceWifiVidyoConnectivity", true));
    	branding.setOpenConsumerAccess(settings.getBoolean("openConsumerAccess", true));
    	branding.setQcHeaderText(settings.getString("qcHeaderText", getResources().getString(R.string.quick_connect_header_text)));
    	branding.setQcSubheaderText(settings.getString("qcSubHeaderText", getResources().getString(R.string.quick_connect_subheader_text)));
    	branding.setNumOfTiles(settings.getInt("numOfTiles", 0));
    	ContextWrapper cw = new ContextWrapper(getActivity());
    	File directory = cw.getDir("branding", Context.MODE_PRIVATE);
    	Tile[] tiles = branding.getTiles();
    	int count = 1;
    	// Loops numOfTiles times, filling slot i from the keys numbered i+1. With numOfTiles 2,
    	// slots 0 and 1 read tile1.png/qcTile1* and tile2.png/qcTile2*.
    	for ( int i= 0; i < branding.getNumOfTiles() ; i++) {
    		String imagePath = "tile" + count + ".png";
    		String providerTypePath = "qcTile" + count + "ProviderType";
    		String displayNamePath = "qcTile" +count + "DisplayName";
    		// A missing or undecodable file gives a null image, and the tile is still built with
    		// its saved texts.
    		Bitmap image = loadImage(directory.getAbsolutePath(), imagePath);
    		String providerType = settings.getString(providerTypePath, null);
    		String displayName = settings.getString(displayNamePath, null);
    		Tile tile = new Tile(providerType, displayName, image);
    		tiles[i] = tile;
    		count++;
    	}
    	// The logo is always attempted and stays null when no logo.png was ever saved.
    	Bitmap image = loadImage(directory.getAbsolutePath(), "logo.png");
    	branding.setLogo(image);
    	memAppData.setBranding(branding);
        getListener().onBrandingUpdated();
	}
	
	/**
	 * Writes the bitmap as PNG, where the quality argument has no effect because PNG is lossless.
	 * Any exception, including a null image, is only logged, so saveBranding carries on with the
	 * next item.
	 */
	private void saveImage(Bitmap image, String path, String ident) {
        File f = new File(path, ident);
        try {
            FileOutputStream fos = new FileOutputStream(f);
            try {
                image.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
        	LogUtil.d(LOG_TAG, "Error saving branding image", e);
        }		
	}
	
	/**
	 * Returns null when the file is missing, cannot be read, or does not decode as an image;
	 * callers store that null as is.
	 */
	private Bitmap loadImage(String dir, String filename) {
		Bitmap bitmap = null;
		try {
		    File f=new File(dir, filename);
		    FileInputStream fis = new FileInputStream(f);
		    try {
		        bitmap = BitmapFactory.decodeStream(fis);
		    } finally {
		        fis.close();
		    }
		} 
		catch (FileNotFoundException e) {
			LogUtil.d(LOG_TAG, "FileNotFound loading branding image");
		} catch (IOException e) {
			LogUtil.d(LOG_TAG, "Error loading branding image", e);
		}		
		return bitmap;
	}
	
    /**
     * Downloads and unpacks the branding zip off the UI thread. doInBackground fills the shared
     * Branding and saves it, or decides whether saved data can stand in when the download fails.
     * onPostExecute then routes the result to the listener.
     */
    private class BrandingContentDownloadTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set only when the download throws but a stored stamp shows branding was saved before;
         * onPostExecute then rebuilds from that saved copy.
         */
        private boolean useSaved;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = true;
    		final MemberAppData memAppData = MemberAppData.getInstance();
    		// The shared Branding object is filled in place, so other code holding it sees its
    		// fields change while the download runs.
    		Branding branding = memAppData.getBranding();
    		if (branding == null) {
    			branding = new Branding();
    			memAppData.setBranding(branding);
    		}
    		branding.reset();
            try {
            	LogUtil.d(LOG_TAG, "Downloading branding from " + bundleUrl);
                final String umbrellaSiteRestwsUser = getString(R.string.umbrella_site_restws_user);
                final String umbrellaSiteRestwsPassword = getString(R.string.umbrella_site_restws_password);
                HttpParams httpparams = new BasicHttpParams();
                // Only the connect timeout is set here, at 10 seconds.
                HttpConnectionParams.setConnectionTimeout(httpparams, 10000);
                // A new client is created for each run, and the finally block shuts down its
                // connection manager.
                HttpClient httpclient = new DefaultHttpClient();
                try {
                HttpGet httpget = new HttpGet(bundleUrl);
                httpget.setParams(httpparams);
                httpget.addHeader("Accept", "application/octet-stream");
                httpget.addHeader("X-Client-Version", Utils.getDefaultAppVersion(getActivity()));
                httpget.addHeader("X-Supported-Umbrella-Versions", getResources().getString(R.string.supported_umbrella_versions));
                httpget.addHeader("X-Supported-OnlineCare-Versions", getResources().getString(R.string.supported_onlinecare_versions));
                // Credentials go as request headers under these names, with the same values
                // sendRequest passes for the manifest.
                httpget.addHeader("com.taldavo.android.restws.EXTRA_HTTP_BASICAUTH_USER", umbrellaSiteRestwsUser);
                httpget.addHeader("com.taldavo.android.restws.EXTRA_HTTP_BASICAUTH_PASSWORD", umbrellaSiteRestwsPassword);
         

                HttpResponse response = httpclient.execute(httpget);
                HttpEntity entity = response.getEntity();

                // With no entity, nothing is parsed or saved, success stays true, and
                // onPostExecute reports onBrandingUpdated for the shared Branding as it stands
                // after reset.
                if (entity != null) {

                    InputStream in = entity.getContent();
                    // After each getNextEntry the stream yields only that entry's bytes, so
                    // decoding or parsing from zin reads one file at a time.
                    ZipInputStream zin = new ZipInputStream(in);
                    try {
                    ZipEntry ze = null;
                    InputStream istream;
                    // These flags make the @2x images win whatever the entry order. If @2x comes
                    // first, its flag makes the plain entry be skipped; if the plain one comes
                    // first, the @2x entry overwrites it.
                    boolean highResBtn1 = false;
                    boolean highResBtn2 = false;
                    boolean highResBtn3 = false;
                    boolean highResBtn4 = false;
                    boolean highResLogo = false;
                    while ((ze = zin.getNextEntry()) != null) {
                        System.out.println("Unzipping " + ze.getName());
            		    Tile[] tiles = branding.getTiles();
                        // contains() rather than equals(), so an entry name with a folder prefix
                        // still matches.
                        if (ze.getName().contains("BTN_QuickConnect_1@2x~android.png")) {
                        	highResBtn1 = true;
                        	istream = zin;
                        	Bitmap image = BitmapFactory.decodeStream(istream);
                        	tiles[0].setImage(image);
                        } else if (ze.getName().contains("BTN_QuickConnect_1~android.png")) {
                        	if (!highResBtn1) {
	                        	istream = zin;
	                        	Bitmap image = BitmapFactory.decodeStream(istream);
	                        	tiles[0].setImage(image);                        		
                        	}
                        } else if (ze.getName().contains("BTN_QuickConnect_2@2x~android.png")) {
                           	highResBtn2 = true;
                        	istream = zin;
                        	Bitmap image = BitmapFactory.decodeStream(istream);
                        	tiles[1].setImage(image);                        	
                        } else if (ze.getName().contains("BTN_QuickConnect_2~android.png")) {
                        	if (!highResBtn2) {
	                        	istream = zin;
	                        	Bitmap image = BitmapFactory.decodeStream(istream);
	                        	tiles[1].setImage(image);                        		
                        	}
                        } else if (ze.getName().contains("BTN_QuickConnect_3@2x~android.png")) {
                         	highResBtn3 = true;
                        	istream = zin;
                        	Bitmap image = BitmapFactory.decodeStream(istream);
                        	tiles[2].setImage(image);                        	
                        } else if (ze.getName().contains("BTN_QuickConnect_3~android.png")) {
                        	if (!highResBtn3) {
	                        	istream = zin;
	                        	Bitmap image = BitmapFactory.decodeStream(istream);
	                        	tiles[2].setImage(image);                        		
                        	}
                        } else if (ze.getName().contains("BTN_QuickConnect_4@2x~android.png")) {
                        	highResBtn4 = true;
                        	istream = zin;
                        	Bitmap image = BitmapFactory.decodeStream(istream);
                        	tiles[3].setImage(image);                        	
                        } else if (ze.getName().contains("BTN_QuickConnect_4~android.png")) {
                        	if (!highResBtn4) {
	                        	istream = zin;
	                        	Bitmap image = BitmapFactory.decodeStream(istream);
	                        	tiles[3].setImage(image);                        		
                        	}
                        } else if (ze.getName().contains("IMG_Logo_QuickConnect@2x~android.png")) {	
                        	highResLogo = true;
                        	Bitmap image = BitmapFactory.decodeStream(zin);
                        	branding.setLogo(image);
                        } else if (ze.getName().contains("IMG_Logo_QuickConnect~android.png")) {	
                        	if (!highResLogo) {
	                        	Bitmap image = BitmapFactory.decodeStream(zin);
	                        	branding.setLogo(image);
                        	}	
                        } else if (ze.getName().contains("Branding.xml")) {
                            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                            factory.setNamespaceAware(true);
                            XmlPullParser xpp = factory.newPullParser();
                            xpp.setInput( new InputStreamReader(zin) );
                            int eventType = xpp.getEventType();
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                              if(eventType == XmlPullParser.START_TAG) {
                                if (xpp.getName().equals("startupView")) {
                                	String startupView = xpp.nextText();
                                	branding.setStartupView(startupView);
                                } else if (xpp.getName().equals("anonWrapUpTimeout")) {
                                	// Non-numeric text throws NumberFormatException, which ends
                                	// the download and goes to the fallback in the catch block.
                                	int anonWrapUpTimeout = Integer.parseInt(xpp.nextText());
                                	branding.setAnonWrapUpTimeout(anonWrapUpTimeout);
                                } else if (xpp.getName().equals("providersListTimeout")) {
                                	int providersListTimeout = Integer.parseInt(xpp.nextText());
                                	branding.setProvidersListTimeout(providersListTimeout);
                                } else if (xpp.getName().equals("pollingInterval")) {
                                	int pollingInterval = Integer.parseInt(xpp.nextText());
                                	branding.setPollingInterval(pollingInterval);
                                } else if (xpp.getName().equals("forceWifiVidyoConnectivity")) {
                                	// When VersionUtils reports the feature unsupported, the
                                	// parsed value is stored negated: the text "true" stores
                                	// false.
                                	if (!VersionUtils.isFeatureSupported(VersionUtils.CARETALKS_DEPENEDENT_FEATURE)) {
                                		branding.setForceWifiVidyoConnectivity(!Boolean.parseBoolean(xpp.nextText()));
                                	} else {
                                		branding.setForceWifiVidyoConnectivity(Boolean.parseBoolean(xpp.nextText()));
                                	}
                                } else if (xpp.getName().equals("openConsumerAccess")) {
                                	branding.setOpenConsumerAccess(Boolean.parseBoolean(xpp.nextText()));
                                } else if (xpp.getName().equals("qcHeaderText")) {
                                	branding.setQcHeaderText(xpp.nextText());
                                } else if (xpp.getName().equals("qcSubHeaderText")) {
                                	branding.setQcSubheaderText(xpp.nextText());
                                } else if (xpp.getName().equals("numOfTiles")) {
                                	branding.setNumOfTiles(Integer.parseInt(xpp.nextText()));
                                } else if (xpp.getName().equals("tile")) {
                                	xpp.next();
                                	String number = xpp.nextText();
                                	xpp.next();
                                	String providerType = xpp.nextText();
                                	xpp.next();
                                	String displayName = xpp.nextText();
                                	// Only "qcTile1" to "qcTile4" are placed, into slots 0 to 3;
                                	// any other id is dropped.
                                	if (number.equals("qcTile1")) {
                                		branding.addTile(0, providerType, displayName);
                                	} else if (number.equals("qcTile2")) {
                                		branding.addTile(1, providerType, displayName);
                                	} else if (number.equals("qcTile3")) {
                                		branding.addTile(2, providerType, displayName);
                                	} else if (number.equals("qcTile4")) {
                                		branding.addTile(3, providerType, displayName);
                                	}
                                }
                                
                              }
                              eventType = xpp.next();
                            }

                        } 
                        
                    }
                    } finally {
                    // Both streams are closed before saveBranding, whether or not parsing threw.
                    zin.close();
                    in.close();
                    }
                    saveBranding(branding);
                    success = true;
                }
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }

            } catch (Exception e) {
            	//Just in case we are unable to load new branding, but can fallback into an old set
            	//that was previously downloaded
            	final Context activity = getActivity();
            	// A detached fragment cannot reach preferences, so the task reports failure;
            	// onPostExecute then finds no listener and stays silent.
            	if (activity == null) {
            		return false;
            	}
            	final SharedPreferences settings = activity.getSharedPreferences("MyPrefsFile", 0);
            	// A stored stamp means an earlier download was saved, so that copy can be used
            	// instead of failing.
            	String lastUpdated = settings.getString("lastUpdated", null);
            	
            	if (lastUpdated == null) {
            		LogUtil.d(LOG_TAG,"Error downloading branding");
            		
            		success = false;
            	} else {
            		useSaved = true;
            		success = true;
            	}
            	
            }
            	
            return success;
        }


        @Override
        protected void onPostExecute(Boolean success) {
            // Null when the fragment has been detached, in which case no callback fires.
            OnBrandingUpdatedListener listener = getListener();
            if (listener != null) {
                if (success) {
                    if (useSaved) {
                        // loadBranding replaces the shared Branding, which this run had already
                        // reset, and calls onBrandingUpdated itself.
                        loadBranding();
                    } else {
                        // The shared Branding was filled and saved by doInBackground, so only the
                        // notification is needed.
                        listener.onBrandingUpdated();
                    }
                } else {
                    listener.onBrandingFailed();
                }
            }
        }
    }	
}
