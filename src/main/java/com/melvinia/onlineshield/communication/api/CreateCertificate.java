/*
 * Asks the backend to create a certificate for a serial, sending it as the "serial" GET parameter
 * to the createcert path and reducing the reply to a boolean.
 */
package com.melvinia.onlineshield.communication.api;

import android.content.Context;

import com.melvinia.onlineshield.communication.api.data.ApiResponse;

import java.util.HashMap;

public class CreateCertificate extends BaseApi<Boolean> {
    private String mSerial;

    public CreateCertificate(Context context, String serial) {
        super(context);
        this.mSerial = serial;
    }

    @Override
    public HashMap<String, String> getParameters() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("serial", mSerial);
        return params;
    }

    @Override
    public ApiResponse<Boolean> getResponse(String body)
    {
        // True only when the body begins with "1": "1\n" gives true, while "01" or "0" gives
        // false.
        return body.startsWith("1") ? new ApiResponse<Boolean>(true) : new ApiResponse<Boolean>(false);
    }

    @Override
    public String getPath() {
        return "createcert";
    }
}
