/*
 * Builds a licence-extension request for android/extend/, signing the request id and certificate
 * with a salted checksum and adding a hashed copy of today's date. Callers either pass an input
 * serial, sent as "s", or leave it null and send days ("t") and a token ("g") instead.
 */
package com.melvinia.onlineshield.communication.api;

import android.content.Context;

import com.melvinia.onlineshield.Utils;
import com.melvinia.onlineshield.communication.api.data.ApiResponse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class ExtendLicense extends BaseApi<String> {

    private String mSalt = "CHECKSUM_SALT_PLACEHOLDER";
    private static final int NUMBER_OF_HASHES = 100;
    private static final String MONTH_NUMBER_OF_DAYS = "1e";
    private static final String YEAR_NUMBER_OF_DAYS = "16d";
    private String mReqId;
    private final String mCert;
    private final String mToken;
    private String mInputSerial;
    private final String mDays;

    public ExtendLicense(Context mContext, String reqId, String cert, String token, String inputSerial, String mDays) {
        super(mContext);
        mReqId = reqId;
        mCert = cert;
        this.mToken = token;
        this.mInputSerial = inputSerial;
        this.mDays = mDays;
    }

    @Override
    public String getPath() {
        return "android/extend/";
    }

    @Override
    public HashMap<String, String> getParameters() {
        HashMap<String, String> params = new HashMap<>();
        params.put("r", mReqId);
        params.put("c", getChecksum(mReqId, mCert, mSalt));

        // Only null chooses the days/token branch; an empty serial is still sent as "s", and days
        // and token are then left out.
        if (mInputSerial != null) {
            params.put("s", mInputSerial);
        }
        else {
            params.put("t", mDays);
            params.put("g", mToken);
        }
        params.put("d", getHashedDate());

        return params;
    }

    private String getHashedDate() {
        // The date comes from the device clock in the default time zone, formatted as yyyyMMdd,
        // then hashed 100 times with each round taking the previous result.
        Calendar cal = Calendar.getInstance();
        DateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String dateStr = sdf.format(cal.getTime());
        for (int i = 0; i < NUMBER_OF_HASHES; i++) {
            dateStr = Utils.md5(dateStr);
        }

        return dateStr;
    }

    private String getChecksum(String reqId, String cert, String salt) {
        // Example: request id "42" and certificate "AB-CD" give "42|abcd|" followed by the salt
        // before hashing.
        String check = reqId + "|" + strip(cert) + "|" + salt;

        for (int i = 0; i < NUMBER_OF_HASHES; i++) {
            check = Utils.md5(check);
        }
        return check;
    }

    private String strip(String input) {
        String retVal = input.replaceAll("-", "");
        return retVal.toLowerCase();
    }

    @Override
    public ApiResponse<String> getResponse(String body) {
        // Strips every CR and LF, so "OK\r\n" is returned as "OK".
        String data = body.replaceAll("(\\r|\\n)", "");
        return new ApiResponse<>(data);
    }
}
