/*
 * Sends a request id, email, subscription flag, checksum and device language to
 * android/windowsversion/ and reduces the reply to 1 or 0.
 */
package com.melvinia.onlineshield.communication.api;

import android.content.Context;

import com.melvinia.onlineshield.Utils;
import com.melvinia.onlineshield.communication.api.data.ApiResponse;

import java.util.HashMap;
import java.util.Locale;

public class GetWindowsVersion extends BaseApi<Integer> {

    private final String mReqId;
    private final String mEmail;
    private final boolean mSub;
    private final String mCert;
    private final String salt;

    public GetWindowsVersion(Context context, String requestId, String email, boolean subscription, String cert) {
        super(context);
        this.salt = "CHECKSUM_SALT_PLACEHOLDER";
        this.mReqId = requestId;
        this.mEmail = email;
        this.mSub = subscription;
        this.mCert = cert;
    }

    @Override
    public HashMap<String, String> getParameters() {
        HashMap<String, String> params = new HashMap<>();
        params.put("r", mReqId);
        params.put("m", mEmail);
        // Boolean.toString sends the text "true" or "false".
        String sub = Boolean.toString(mSub);
        params.put("s", sub);
        String check = getChecksum();
        params.put("c", check);
        // The language code is upper-cased, e.g. "en" becomes "EN".
        params.put("l", Locale.getDefault().getLanguage().toUpperCase());

        return params;
    }

    private String getChecksum() {
        // The input is the request id, the certificate with hyphens removed and lower-cased, and
        // the salt, joined by "|"; each of the 100 rounds hashes the previous round's output.
        String check = mReqId + "|" + strip() + "|" + salt;

        for (int i = 0; i < 100; i++) {
            check = Utils.md5(check);
        }
        return check;
    }

    private String strip() {
        String retVal = mCert.replaceAll("-", "");
        return retVal.toLowerCase();
    }

    @Override
    public ApiResponse<Integer> getResponse(String body){
        // Any "1" anywhere counts, so "1", "10" and "0 1" all give 1, and only bodies with no "1"
        // give 0.
        Integer resp = body.contains("1") ? 1 : 0;
        return new ApiResponse<>(resp);
    }

    @Override
    public String getPath() {
        return "android/windowsversion/";
    }

}
