/*
 * Runs the GetMyIp API call and returns its data as a string in the Bundle under the my-IP-address
 * key. The request carries no input; the call needs only the Context.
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
import com.melvinia.onlineshield.communication.api.GetMyIp;
import com.melvinia.onlineshield.communication.api.data.ApiResponse;

public class GetMyIpOperation implements RequestService.Operation {
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        GetMyIp getIp = new GetMyIp(context);
        // The response is used without a type argument, so its data is cast to String on the next
        // line; data of any other type would throw ClassCastException there.
        ApiResponse orignalIp = getIp.run();
        String ip = (String) orignalIp.data;
        Bundle bundle = new Bundle();
        bundle.putString(Const.BundleExtra.MY_IP_ADDRESS,ip);
        return bundle;
    }
}
