/*
 * Fetches the serial number tied to a request id. execute passes the id from the request to
 * GetLicence and runs it once. It returns the response's string data in the Bundle under the
 * serial-number key, which is the same key that ExtendLicenseOperation reads its serial from.
 */
package com.melvinia.onlineshield.communication.operations;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.melvinia.onlineshield.communication.api.GetLicence;
import com.melvinia.onlineshield.communication.api.data.ApiResponse;

public class GetLicenseOperation implements RequestService.Operation {
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        String reqId = request.getString("com.sos.request.id");
        GetLicence r = new GetLicence(context,reqId);
        ApiResponse<String> response = r.run();

        Bundle bundle = new Bundle();
        bundle.putString("com.sos.serial.number",response.data);

        return bundle;
    }
}
