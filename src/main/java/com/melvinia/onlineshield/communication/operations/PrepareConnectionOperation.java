/*
 * Prepares a connection to a server in a chosen country and always returns a PreparationData when
 * preparation itself fails with PreparationException. execute builds PrepareConnection from the
 * request id and from the country resolved from the request's code. A PreparationException is
 * caught, and its status and message are wrapped into a PreparationData, so the receiver reads
 * success and failure from the same Parcelable key instead of from a failed request.
 */
package com.melvinia.onlineshield.communication.operations;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.melvinia.onlineshield.communication.Const;
import com.melvinia.onlineshield.communication.ServerCountry;
import com.melvinia.onlineshield.communication.api.PrepareConnection;
import com.melvinia.onlineshield.communication.api.data.PreparationData;
import com.melvinia.onlineshield.communication.api.data.PreparationException;

public class PrepareConnectionOperation implements RequestService.Operation {
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {

            String id = request.getString(Const.BundleExtra.REQUEST_ID);
            String countryCode = request.getString(Const.BundleExtra.SERVER_COUNTRY);
            ServerCountry country = ServerCountry.fromCode(countryCode);

            PrepareConnection connection = new PrepareConnection(context, id,country);

            PreparationData data ;

            // Only PreparationException is converted here; any other exception thrown by run is
            // not caught and leaves execute as usual.
            try {
                data = connection.run();
            } catch (PreparationException e) {
                data = new PreparationData(e.getStatus(),e.getMessage());
            }

            Bundle bundle = new Bundle();
            bundle.putParcelable(Const.BundleExtra.CONNECTION_PREPARATION_DATA,data);

            return bundle;

    }
}
