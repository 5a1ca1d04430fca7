/*
 * Fetches the licence status for a request id from status/index.php and parses the
 * semicolon-separated reply into a LicenceStatus; any reply without exactly seven fields yields a
 * default LicenceStatus instead of an error.
 */
package com.melvinia.onlineshield.communication.api;

import android.content.Context;

import com.melvinia.onlineshield.communication.api.data.ApiResponse;
import com.melvinia.onlineshield.communication.api.data.LicenceStatus;
import com.melvinia.onlineshield.communication.api.data.LicenceType;

import java.util.HashMap;

public class GetLicenceStatus extends BaseApi<LicenceStatus> {
    private String mReqId;

    public GetLicenceStatus(Context context, String reqId) {
        super(context);
        mReqId = reqId;
    }

    @Override
    public String getPath() {
        return "status/index.php";
    }

    @Override
    public HashMap<String, String> getParameters() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("reqid", mReqId);
        return params;
    }

    @Override
    public ApiResponse<LicenceStatus> getResponse(String body){
        // String.split drops trailing empty fields, so "1;2;3;4;A;5;" has six fields and falls to
        // the default branch.
        String[] params = body.trim().split(";");
        LicenceStatus status;
        if (params.length == 7) {
            // The two volumes go through getInt, so a bad volume becomes -1, while the three long
            // fields use Long.valueOf and a bad value there throws NumberFormatException, which
            // run does not catch.
            int mInRequestVolume = getInt(params[0]);
            int mOutRequestVolume = getInt(params[1]);
            long mInRequestStartDate = Long.valueOf(params[2]);
            long mOutRequestStartDate = Long.valueOf(params[3]);
            LicenceType mStatus = LicenceType.fromStatus(params[4]);
            long mStatusEndDate = Long.valueOf(params[5]);
            String mChecksum = params[6];
            status = new LicenceStatus(mInRequestVolume, mOutRequestVolume, mInRequestStartDate, mOutRequestStartDate,
                    mStatus, mStatusEndDate, mChecksum);
        }
        else {
            status = new LicenceStatus();
        }
        return new ApiResponse<LicenceStatus>(status);
    }

    private int getInt(String str) {
        // -1 marks an unparseable value: getInt("12") is 12, getInt("abc") is -1.
        int i = -1;
        try {
            i = Integer.valueOf(str);
        }
        catch (NumberFormatException ignore) {
        }
        return i;
    }

}
