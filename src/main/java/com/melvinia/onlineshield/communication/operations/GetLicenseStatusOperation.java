/*
 * Looks up the licence status for a request id through GetLicenceStatus and returns it as a
 * Parcelable. execute reads the id and runs the API call once. It then places the LicenceStatus
 * object from the response into the Bundle under the status-response key without inspecting it.
 */
package com.melvinia.onlineshield.communication.operations;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.melvinia.onlineshield.communication.api.GetLicenceStatus;
import com.melvinia.onlineshield.communication.api.data.ApiResponse;
import com.melvinia.onlineshield.communication.api.data.LicenceStatus;

public class GetLicenseStatusOperation implements RequestService.Operation {
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {

        String id = request.getString("com.sos.request.id");

        GetLicenceStatus getLicenceStatus = new GetLicenceStatus(context, id);
        ApiResponse<LicenceStatus> getLicenceStatusResp = getLicenceStatus.run();

        LicenceStatus licenceStatus = getLicenceStatusResp.data;

        Bundle bundle = new Bundle();
        // putParcelable needs LicenceStatus to implement Parcelable, so the whole status object
        // can travel back to the caller inside the Bundle.
        bundle.putParcelable("com.sos.status.response",licenceStatus);

        return bundle;
    }
}
