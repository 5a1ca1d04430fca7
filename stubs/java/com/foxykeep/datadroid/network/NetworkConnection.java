// Stand-in for DataDroid's NetworkConnection: one HTTP request over HttpURLConnection, the
// parameters URL-encoded as the query string, the body read as UTF-8.
package com.foxykeep.datadroid.network;

import android.content.Context;

import com.foxykeep.datadroid.exception.ConnectionException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class NetworkConnection {

    public enum Method { GET, POST, PUT, DELETE }

    public static final class ConnectionResult {
        public final String body;

        ConnectionResult(String body) {
            this.body = body;
        }
    }

    private static final int TIMEOUT = 10000;

    private final String mUrl;
    private Method mMethod = Method.GET;
    private HashMap<String, String> mParameters;

    public NetworkConnection(Context context, String url) {
        mUrl = url;
    }

    public void setMethod(Method method) {
        mMethod = method;
    }

    public void setParameters(HashMap<String, String> parameters) {
        mParameters = parameters;
    }

    // Certificates are always checked against the JVM's trust store.
    public void setSslValidationEnabled(boolean enabled) {
    }

    public ConnectionResult execute() throws ConnectionException {
        StringBuilder url = new StringBuilder(mUrl);
        // Parameters always go into the query string, whatever the method; DataDroid's
        // NetworkConnection sends them as a form-encoded body for POST and PUT.
        if (mParameters != null) {
            char separator = mUrl.indexOf('?') < 0 ? '?' : '&';
            for (Map.Entry<String, String> e : mParameters.entrySet()) {
                String value = e.getValue() == null ? "" : e.getValue();
                url.append(separator).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
                separator = '&';
            }
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestMethod(mMethod.name());
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new ConnectionException("HTTP " + status + " for " + mUrl, status);
            }
            try (InputStream in = connection.getInputStream()) {
                return new ConnectionResult(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new ConnectionException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
