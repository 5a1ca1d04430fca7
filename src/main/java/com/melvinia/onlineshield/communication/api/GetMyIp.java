/*
 * Requests the ip/index.php script with no parameters and returns the response body unchanged.
 */
package com.melvinia.onlineshield.communication.api;

import android.content.Context;
import android.net.Uri;

import com.melvinia.onlineshield.communication.api.data.ApiResponse;

import java.util.HashMap;

public class GetMyIp extends BaseApi<String> {
    /**
     * Static fields are not overridden, so BaseApi.getRequestUrl would still use its own base;
     * this constant takes effect only through the getRequestUrl override below.
     */
    public static final String API_BASE_URL = "https://www.vpn-provider.example/scripts/";

    public GetMyIp(Context context) {
        super(context);
    }

    @Override
    public String getPath() {
        return "ip/index.php";
    }

    @Override
    public String getRequestUrl() {
        // Same steps as BaseApi.getRequestUrl, but resolved against this class's constant.
        Uri.Builder uriBuilder = Uri.parse(API_BASE_URL).buildUpon();
        uriBuilder.appendEncodedPath(getPath());
        return uriBuilder.build().toString();
    }

    @Override
    public HashMap<String, String> getParameters() {
        return new HashMap<String, String>();
    }

    @Override
    public ApiResponse<String> getResponse(String body) {
        return new ApiResponse<String>(body);
    }
}
