/*
 * Asks the certificate service to create a certificate for a serial number and hands back the raw
 * reply. execute reads the serial from the request and sends it as the "serial" parameter of a GET
 * to the createcert endpoint through DataDroid's NetworkConnection. It then puts the unparsed
 * response body into the result Bundle under the certificate-create key, so reading that body is
 * left to whoever receives the Bundle.
 */
package com.melvinia.onlineshield.communication.operations;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.melvinia.onlineshield.communication.Const;

import java.util.HashMap;

public class CreateCertificateOperation implements RequestService.Operation {

    /**
     * Relative endpoint that execute joins onto the base API address to form the full request URL.
     */
    private final String url = "createcert/";

    public CreateCertificateOperation() {
    }

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        String serial = request.getString(Const.BundleExtra.SERIAL_NUMBER);
        NetworkConnection networkConnection = new NetworkConnection(context, "https://api.shield-service.example/scripts/products/sos/" + url);
        networkConnection.setMethod(NetworkConnection.Method.GET);
        HashMap<String , String > params = new HashMap<String, String>();
        params.put("serial",serial);
        networkConnection.setParameters(params);
        NetworkConnection.ConnectionResult result = networkConnection.execute();
        Bundle bundle = new Bundle();
        bundle.putString(Const.BundleExtra.CERT_CREATE_RESPONSE,result.body);
        return bundle;
    }
}
