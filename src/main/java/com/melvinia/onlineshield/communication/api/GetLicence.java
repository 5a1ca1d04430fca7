/*
 * Fetches a licence string for a request id by sending "reqid" and a fixed "wkz" value of
 * "android" to the getlicense path, returning the body with line breaks removed.
 */
package com.melvinia.onlineshield.communication.api;

import android.content.Context;

import com.melvinia.onlineshield.communication.api.data.ApiResponse;

import java.util.HashMap;

public class GetLicence extends BaseApi<String> {
    private String mReqId;

    public GetLicence(Context context, String reqId) {
        super(context);
        mReqId = reqId;
    }

    @Override
    public String getPath() {
        return "getlicense";
    }

    @Override
    public HashMap<String, String> getParameters() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("reqid", mReqId);
        params.put("wkz", "android");
        return params;
    }

    @Override
    public ApiResponse<String> getResponse(String body){
        // Removes every CR and LF, not just trailing ones, so "AB\r\nCD" becomes "ABCD".
        String data = body.replaceAll("(\\r|\\n)", "");
        return new ApiResponse<String>(data);
    }
}
