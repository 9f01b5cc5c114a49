/*
 * Creates a new Retrofit RestAdapter on each call, with a default Gson converter, and returns the
 * generated proxy for the given service interface.
 */
package com.beldenex.timemachine.app.api;

import com.google.gson.Gson;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Builds Retrofit services for the portal API. The system property PORTAL_URL_PROPERTY, when set,
 * replaces the given base URL (e.g. to reach a local stand-in on 127.0.0.1).
 */
public class ServiceGenerator {

    public static final String PORTAL_URL_PROPERTY = "zeitmaschine.portalUrl";

    private ServiceGenerator() {
    }

    public static <S> S createService(Class<S> serviceClass, String baseUrl) {
        // Read on every call, so the property can differ between services; an unset or empty value
        // falls back to baseUrl.
        String url = System.getProperty(PORTAL_URL_PROPERTY);
        if (url == null || url.length() == 0) {
            url = baseUrl;
        }
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(url)
                .setConverter(new GsonConverter(new Gson()))
                .build();
        return restAdapter.create(serviceClass);
    }
}
