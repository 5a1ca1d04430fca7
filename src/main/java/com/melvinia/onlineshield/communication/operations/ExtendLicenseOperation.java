/*
 * Extends a licence by forwarding request values to the ExtendLicense API call and returning its
 * text reply. execute collects the request id, the serial number, the server token, the serial the
 * user typed and the purchase SKU, and turns the SKU into a days string. It runs ExtendLicense
 * once and packs the response data together with a flag that tells whether a token was present.
 */
package com.melvinia.onlineshield.communication.operations;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.melvinia.onlineshield.communication.api.ExtendLicense;
import com.melvinia.onlineshield.communication.api.data.ApiResponse;

public class ExtendLicenseOperation implements RequestService.Operation {
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        String id = request.getString("com.sos.request.id");
        String serial_number = request.getString("com.sos.serial.number");
        String token = request.getString("com.sos.server.token");
        String input = request.getString("com.sos.client.input.serial");
        String sku = request.getString("com.sos.purchase.sku");
        // Only the two SKUs tested below set a value; any other SKU, or a missing one, reaches
        // ExtendLicense with days as the empty string.
        String days = "";
        if("monthly_subscription".equals(sku)){
            days = "1e";
        }
        if("upgrade_to_flatrate".equals(sku)){
            days = "16d";
        }
        ExtendLicense extendLicense = new ExtendLicense(context,id,serial_number,token,input,days);
        ApiResponse<String> data = extendLicense.run();
        Bundle bundle = new Bundle();
        // The flag depends on the token alone: any non-null token, even an empty one, gives true.
        bundle.putBoolean("com.sos.client.extended.through.google.play",null != token);
        bundle.putString("com.sos.server.extend.license.response",data.data);
        return bundle;
    }
}
