package com.taldavo.android.member.restws;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;

/**
 * The app's HTTP client for REST calls (RestClientService) and image downloads (ImageUtils).
 * It keeps OkHttp's defaults: plain HTTP and HTTPS with the system's trusted certificates,
 * redirects followed, no response cache. Callers set the timeouts they need.
 */
public class RestHttpClient extends OkHttpClient {

    /**
     * The context is the caller's; the client keeps no reference to it.
     */
    public RestHttpClient(final Context context) {
        super();
    }
}
