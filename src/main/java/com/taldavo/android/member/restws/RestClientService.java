/*
 * Runs HTTP requests on the IntentService worker thread. A caller sends an Intent whose data URI
 * is the endpoint and whose extras hold a verb code, a parameter Bundle, a ResultReceiver and
 * optional basic-auth credentials and a file-parameter name. onHandleIntent builds an OkHttp
 * Request for the verb, using the static helpers to put the parameters in the query string, a form
 * body or a multipart body. It then adds the common headers and executes the request synchronously
 * with no timeouts. The receiver gets the HTTP status and the body bytes under REST_RESULT, or
 * code 0 with no data when an exception occurs.
 */
package com.taldavo.android.member.restws;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.taldavo.android.member.R;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * An IntentService that sends an HTTP REST request when it receives an Intent.
 *
 */
public class RestClientService extends IntentService {
    /**
     * Names both the worker thread, through the constructor, and the log output.
     */
    private static final String TAG = RestClientService.class.getName();
    /**
     * Verb codes are read from EXTRA_HTTP_VERB, and a missing extra means GET. An unknown code
     * leaves the request unbuilt, so nothing is sent and the receiver is never called.
     */
    public static final int GET = 1;
    public static final int POST = 2;
    public static final int PUT = 3;
    public static final int DELETE = 4;
    /**
     * The multipart codes send the same HTTP methods as POST and PUT, but the parameters go out as
     * a multipart form in which one named parameter can be a file.
     */
    public static final int POST_MULTIPART = 5;
    public static final int PUT_MULTIPART = 6;
    public static final String EXTRA_HTTP_VERB =
            "com.taldavo.android.restws.EXTRA_HTTP_VERB";
    /**
     * Key of the response bytes in the Bundle sent to the receiver; RestClientResponder reads the
     * bytes back under this key.
     */
    public static final String REST_RESULT = "com.taldavo.android.restws.REST_RESULT";
    public static final String EXTRA_PARAMS =
            "com.taldavo.android.restws.EXTRA_PARAMS";
    public static final String EXTRA_RESULT_RECEIVER =
            "com.taldavo.android.restws.RESULT_RECEIVER";
    public static final String EXTRA_HTTP_BASICAUTH_USER =
            "com.taldavo.android.restws.EXTRA_HTTP_BASICAUTH_USER";
    public static final String EXTRA_HTTP_BASICAUTH_PASSWORD =
            "com.taldavo.android.restws.EXTRA_HTTP_BASICAUTH_PASSWORD";
    /**
     * Names the key in the params Bundle whose value is a URI string of a file to upload in
     * multipart requests.
     */
    public static final String EXTRA_FILENAME_PARAM =
            "com.taldavo.android.restws.EXTRA_FILENAME_PARAM";
    /**
     * Form bodies that end up with no parameter get this pair instead, so a POST or PUT form body
     * always has at least one field.
     */
    public static final String DUMMY_KEY = "dummyKey";
    public static final String DUMMY_VALUE = "dummyValue";

    /**
     * Creates an IntentService.
     */
    public RestClientService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The data URI is the base endpoint; the GET and DELETE parameters are appended to it as a
        // query.
        final Uri action = intent.getData();
        final Bundle extras = intent.getExtras();

        // Check to make sure the combination of extra data was passed in. No
        // result without these items.
        // Bad intent, bail...
        if ((extras == null) || (action == null)) {
            // No result can be sent here, so the caller gets no callback at all, only a log entry.
            LogUtil.e(TAG, "You did not pass extras or data with the Intent.");
            return;
        }
        // The result receiver is required for asynch calls
        if (!extras.containsKey(EXTRA_RESULT_RECEIVER)) {
            // bad intent, bail...
            LogUtil.e(TAG, "You did not pass extras or data with the Intent.");
            return;
        }

        final int verb = extras.getInt(EXTRA_HTTP_VERB, GET);
        // May be null; every helper treats a null Bundle as having no parameters.
        final Bundle params = extras.getParcelable(EXTRA_PARAMS);
        final ResultReceiver receiver = extras.getParcelable(EXTRA_RESULT_RECEIVER);
        final String httpBasicAuthUser = extras.getString(EXTRA_HTTP_BASICAUTH_USER);
        final String httpBasicAuthPassword = extras.getString(EXTRA_HTTP_BASICAUTH_PASSWORD);
        Request.Builder request = null;
        // Builds the Accept-Language value. Language "en" with country "US" gives "en-US", and
        // "en" with an empty country gives "en". An empty language leaves null, so no
        // Accept-Language header is added.
        Locale appLocale = Utils.getSupportedLocale(this);
        String preferredLocale = null;
        if (appLocale.getLanguage().length() > 0) {
            preferredLocale = appLocale.getLanguage();
            if (appLocale.getCountry().length() > 0)
                preferredLocale += "-" + appLocale.getCountry();
        }
        try {
            // GET and DELETE carry the parameters in the query string. The other verbs pass null
            // so the URL stays bare, and the parameters go in the body.
            switch (verb) {
                case GET:
                    String getUrl = attachUriWithQuery(action, params);
                    request = new Request.Builder().url(getUrl).get();
                    addHeaders(request, preferredLocale);
                    break;
                case POST:
                    String postUrl = attachUriWithQuery(action, null);
                    RequestBody postEntity = createFormRequestBody(params);
                    request = new Request.Builder().url(postUrl).post(postEntity);
                    addHeaders(request, preferredLocale);
                    break;
                case PUT:
                    String putUrl = attachUriWithQuery(action, null);
                    RequestBody putEntity = createFormRequestBody(params);
                    request = new Request.Builder().url(putUrl).put(putEntity);
                    addHeaders(request, preferredLocale);
                    break;
                case DELETE:
                    String deleteUrl = attachUriWithQuery(action, params);
                    request = new Request.Builder().url(deleteUrl).delete();
                    addHeaders(request, preferredLocale);
                    break;
                case POST_MULTIPART:
                    String postMPUrl = attachUriWithQuery(action, null);
                    RequestBody postMPEntity = createMultiPartRequestBody(extras.getString(EXTRA_FILENAME_PARAM), params, getContentResolver());
                    request = new Request.Builder().url(postMPUrl).post(postMPEntity);
                    addHeaders(request, preferredLocale);
                    break;
                case PUT_MULTIPART:
                    String putMPUrl = attachUriWithQuery(action, null);
                    RequestBody putMPEntity = createMultiPartRequestBody(extras.getString(EXTRA_FILENAME_PARAM), params, getContentResolver());
                    request = new Request.Builder().url(putMPUrl).put(putMPEntity);
                    addHeaders(request, preferredLocale);
                    break;
            }
            // Null only for an unrecognised verb code; this returns without calling the receiver.
            if (request == null) {
                // Not a verb we support, bail...
                return;
            }

        } catch (UnsupportedEncodingException e) {
            LogUtil.e(TAG, "A UrlEncodedFormEntity was created with an unsupported encoding.", e);
            receiver.send(0, null);
            return;
        } catch (IOException e) {
            LogUtil.e(TAG, "There was a problem when sending the request.", e);
            receiver.send(0, null);
            return;
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "There was a problem when sending the request.", e);
            receiver.send(0, null);
            return;
        }

        try {

            // A value of 0 means no timeout.
            RestHttpClient client = new RestHttpClient(this);
            // Each request gets a new client. A value of 0 turns off the connect, read and write
            // limits, so a stalled server holds this worker thread, and later intents queue behind
            // it until it returns.
            client.setConnectTimeout(0, TimeUnit.SECONDS);
            client.setReadTimeout(0, TimeUnit.SECONDS);
            client.setWriteTimeout(0, TimeUnit.SECONDS);
            // Credentials are added only when both the user and password extras are present. The
            // Authorization header then carries the Basic value from Credentials.basic.
            if (httpBasicAuthUser != null & httpBasicAuthPassword != null) {
                String credential = Credentials.basic(httpBasicAuthUser, httpBasicAuthPassword);
                request.header("Authorization", credential);
            }

            // execute the request
            Request authRequest = request.build();
            LogUtil.d(TAG, "Executing request: " + verbToString(verb) + ": " + action.toString() + " Accept-Language=" + preferredLocale);
            // Blocking is fine here because onHandleIntent already runs off the main thread.
            Response response = client.newCall(authRequest).execute();
            ResponseBody responseBody = response.body();
            final int status = response.code();
            LogUtil.d(TAG, "Request complete: Status " + status + " : " + verbToString(verb) + ": " + action.toString());
            Bundle bundle = null;
            // Every HTTP status, error statuses included, is passed through with the body, and the
            // caller interprets the code. bytes() reads the whole body into memory before it is
            // sent across the receiver.
            if (responseBody != null) {
                bundle = new Bundle();
                bundle.putByteArray(REST_RESULT, responseBody.bytes());
                receiver.send(status, bundle);
            } else {
                receiver.send(status, null);
            }
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(TAG, "A UrlEncodedFormEntity was created with an unsupported encoding.", e);
            receiver.send(0, null);
        } catch (IOException e) {
            LogUtil.e(TAG, "There was a problem when sending the request.", e);
            receiver.send(0, null);
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "There was a problem when sending the request.", e);
            receiver.send(0, null);
        }
    }

    /**
     * Every built request gets these headers: the client version, the supported umbrella and
     * OnlineCare versions and the internal-build flag from resources, and the package name.
     * Accept-Language is added only when a locale string was derived.
     */
    private void addHeaders(Request.Builder request, String preferredLocale) {
        request.addHeader("X-Client-Version", Utils.getDefaultAppVersion(getApplicationContext()));
        request.addHeader("X-Supported-Umbrella-Versions", getResources().getString(R.string.supported_umbrella_versions));
        request.addHeader("X-Supported-OnlineCare-Versions", getResources().getString(R.string.supported_onlinecare_versions));
        request.addHeader("X-Internal-Build", Boolean.toString(getResources().getBoolean(R.bool.internal_build)));
        request.addHeader("X-App-Identifier", getPackageName());
        if (preferredLocale != null)
            request.addHeader("Accept-Language", preferredLocale);
    }

    private static String attachUriWithQuery(Uri uri, Bundle params) {
        Uri.Builder uriBuilder = uri.buildUpon();

        // Loop through your parameters
        if (params != null) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value != null) {
                    if (value.getClass().isArray()) {
                        Object[] arraySet = (Object[]) value;
                        for (Object arrayValue : arraySet) {
                            if (arrayValue != null) {
                                uriBuilder.appendQueryParameter(key, arrayValue.toString());
                            }
                        }
                    } else {
                        uriBuilder.appendQueryParameter(key, value.toString());
                    }
                }
            }
        }

        // Build your Uri
        Uri uriWithQuery = uriBuilder.build();
        return uriWithQuery.toString();
    }


    /**
     * Returns the HTTP method name for the verb code.
     *
     * @param verb the code
     * @return the method name, or an empty string if the verb is not supported.
     */
    private static String verbToString(int verb) {
        String retval = "";
        switch (verb) {
            case GET:
                retval = "GET";
                break;
            case POST:
                retval = "POST";
                break;
            case DELETE:
                retval = "DELETE";
                break;
            case PUT:
                retval = "PUT";
                break;
            case POST_MULTIPART:
                retval = "POST";
                break;
            case PUT_MULTIPART:
                retval = "PUT";
                break;
        }
        return retval;
    }

    /**
     * Builds a multipart/form-data body. The value under fileNameParam is treated as a URI, and
     * all other values become text parts, with arrays expanded into one part per non-null element.
     * A null fileNameParam never matches a key, so every parameter is sent as text.
     */
    private static RequestBody createMultiPartRequestBody(String fileNameParam, Bundle params, ContentResolver contentResolver) throws UnsupportedEncodingException {
        MultipartBuilder entity = new MultipartBuilder();

        entity.type(MultipartBuilder.FORM);

        if (params != null) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value != null) {
                    // The URI is resolved through Utils to a display name and a filesystem path.
                    // An IllegalArgumentException from that is logged and the file part is
                    // dropped, but the request is still sent without it.
                    if (key.equals(fileNameParam)) {
                        try {
                            Uri fileUri = Uri.parse(value.toString());
                            String fileName = Utils.getNameFromUri(fileUri, contentResolver);
                            String filePath = Utils.getFullPathFromUri(fileUri, contentResolver);
                            // A null media type means the file part carries no Content-Type
                            // header.
                            entity.addFormDataPart(key, fileName, RequestBody.create(null, new File(filePath)));
                        } catch (IllegalArgumentException e) {
                            LogUtil.e(TAG, "illegal argument", e);
                        }
                    } else {
                        if (value.getClass().isArray()) {
                            Object[] arraySet = (Object[]) value;
                            for (Object arrayValue : arraySet)
                                if (arrayValue != null) {
                                    entity.addFormDataPart(key, arrayValue.toString());
                                }
                        } else {
                            entity.addFormDataPart(key, value.toString());
                        }
                    }
                }
            }
        }

        return entity.build();
    }

    /**
     * Builds a URL-encoded form body. For example, name="a" and tags=["x","y"] give
     * name=a&tags=x&tags=y. A null or empty Bundle, or one whose values and array elements are all
     * null, gives dummyKey=dummyValue.
     */
    private static RequestBody createFormRequestBody(Bundle params) {

        FormEncodingBuilder entity = new FormEncodingBuilder();
        boolean hasAtLeastOneParam = false;
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value != null) {
                    if (value.getClass().isArray()) {
                        Object[] arraySet = (Object[]) value;
                        for (Object arrayValue : arraySet)
                            if (arrayValue != null) {
                                entity.add(key, arrayValue.toString());
                                hasAtLeastOneParam = true;
                            }
                    } else {
                        entity.add(key, value.toString());
                        hasAtLeastOneParam = true;
                    }
                }
            }
        }
        // The flag is set only when a real pair was added, so skipped nulls still lead to the
        // dummy pair.
        if (!hasAtLeastOneParam) {
            entity.add(DUMMY_KEY, DUMMY_VALUE);
        }
        return entity.build();
    }
}
