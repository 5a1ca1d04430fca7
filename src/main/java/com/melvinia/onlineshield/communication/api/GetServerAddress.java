/*
 * Asks getserver.php for a server for a licence id and country (sent as "i" and "c", plus a
 * constant "b" of "1") and parses the colon-separated reply into a ServerAddress.
 */
package com.melvinia.onlineshield.communication.api;

import android.content.Context;

import com.melvinia.onlineshield.communication.ServerCountry;
import com.melvinia.onlineshield.communication.api.data.ApiResponse;
import com.melvinia.onlineshield.communication.api.data.ServerAddress;

import java.util.HashMap;

public class GetServerAddress extends BaseApi<ServerAddress>{

    public ServerCountry mCountry;
    public String mLicenceId;

    public GetServerAddress(Context context, String licenceId, ServerCountry country) {
        super(context);
        this.mLicenceId = licenceId;
        this.mCountry = country;
    }

    @Override
    public String getPath() {
        return "getserver.php";
    }

    @Override
    public HashMap<String, String> getParameters() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("i", mLicenceId);
        params.put("c", mCountry.getCode());
        params.put("b", "1");
        return params;
    }

    @Override
    public ApiResponse<ServerAddress> getResponse(String body) {
        // Fields 0, 1 and 3 are required, field 2 is skipped, and the cipher is read only from
        // exactly five fields: "a:b:c:DE" and a six-field reply both leave it empty.
        String[] tokens = body.trim().split(":");
        ApiResponse<ServerAddress> response;
        try {
            String cipher = "";
            if (tokens.length == 5) {
                cipher = tokens[4];
            }
            ServerCountry country = ServerCountry.fromCode(tokens[3]);
            ServerAddress address = new ServerAddress(tokens[0], tokens[1], country, cipher);
            response = new ApiResponse<ServerAddress>(address);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            response = new ApiResponse<ServerAddress>(null, 0, "Invalid answer - check response body");
        }
        return response;
    }
}
