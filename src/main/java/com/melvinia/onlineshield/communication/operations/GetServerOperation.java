/*
 * Looks up a server address for a serial number and a country. execute converts the country code
 * from the request into a ServerCountry and runs GetServerAddress with the serial and that
 * country. It returns only the address field of the response, as a string under the server-address
 * key.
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
import com.melvinia.onlineshield.communication.api.GetServerAddress;
import com.melvinia.onlineshield.communication.api.data.ApiResponse;
import com.melvinia.onlineshield.communication.api.data.ServerAddress;

public class GetServerOperation implements RequestService.Operation {

    private final String url = "getserver.php";

    public GetServerOperation() {

    }

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        String serial = request.getString(Const.BundleExtra.SERIAL_NUMBER);
        String countryCode = request.getString(Const.BundleExtra.SERVER_COUNTRY);
        // ServerCountry decides how an unknown or null code is treated, and whatever fromCode
        // returns goes straight into GetServerAddress.
        ServerCountry country = ServerCountry.fromCode(countryCode);

        GetServerAddress getServer = new GetServerAddress(context, serial, country);
        ApiResponse<ServerAddress> response = getServer.run();

        Bundle bundle = new Bundle();
        // Only the address string leaves this operation; any other fields of ServerAddress are not
        // passed on.
        bundle.putString(Const.BundleExtra.SERVER_ADDRESS,response.data.address);

        return bundle;
    }
}
