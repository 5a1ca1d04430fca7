/*
 * Downloads a client certificate, its key and a shared CA certificate for a serial from the
 * getcert path and bundles them into one Certificate. run is overridden to make three GET requests
 * itself, so the base getParameters/getResponse path is bypassed and both methods throw if called.
 */
package com.melvinia.onlineshield.communication.api;

import android.content.Context;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.melvinia.onlineshield.communication.api.data.ApiResponse;
import com.melvinia.onlineshield.communication.api.data.Certificate;

import java.util.HashMap;

public class GetCertificate extends BaseApi<Certificate> {

    private String mSerial;

    public GetCertificate(Context context, String serial) {
        super(context);
        this.mSerial = serial;
    }

    @Override
    public String getPath() {
        return "getcert";
    }

    @Override
    public HashMap<String, String> getParameters() {
        throw new RuntimeException("This method should not be called");
    }

    @Override
    public ApiResponse<Certificate> getResponse(String body)
    {
        throw new RuntimeException("This method should not be called");
    }

    @Override
    public ApiResponse<Certificate> run() {
        HashMap<String, String> parameters = new HashMap<String, String>();
        ApiResponse<Certificate> response;
        try {
            // One map is reused and each put replaces "file", so every request carries only the
            // current name: for serial "S1" that is "S1.crt", then "S1.key", then "sos.crt".
            parameters.put("file", mSerial + ".crt");
            String clientCrt = runNetworkRequest(parameters, getRequestUrl());

            parameters.put("file", mSerial + ".key");
            String clientKey = runNetworkRequest(parameters, getRequestUrl());

            parameters.put("file", "sos.crt");
            String sosCrt = runNetworkRequest(parameters, getRequestUrl());

            // These checks take effect only when Java assertions are enabled.
            assert clientCrt != null : "Client certificate is null";
            assert clientKey != null : "Client key is null";
            assert sosCrt != null : "CA certificate is null";

            Certificate cert = new Certificate(clientCrt, clientKey, sosCrt);
            response = new ApiResponse<Certificate>(cert);
        } catch (ConnectionException e){
            response = new ApiResponse<Certificate>(e.getStatusCode());
        }
        return response;
    }
}
