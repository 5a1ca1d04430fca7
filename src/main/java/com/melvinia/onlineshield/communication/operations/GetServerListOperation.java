/*
 * Downloads the server list from a fixed XML address through Utils.getServerList and returns it as
 * a serializable map in the Bundle. A null result from the helper becomes a DataException, so the
 * caller gets either a map or a failed request, never a missing list.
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
import com.melvinia.onlineshield.Utils;

import java.util.HashMap;

public class GetServerListOperation implements RequestService.Operation {

    private static final String TAG = GetServerListOperation.class.getSimpleName();



    public GetServerListOperation() {
    }

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {

        HashMap<String, String> serverMap = Utils.getServerList(context, "https://api.shield-service.example/os_servers.xml");
        if(null == serverMap){
            throw new DataException();
        }
        Bundle bundle = new Bundle();
        // HashMap is Serializable, which lets putSerializable carry the whole map back to the
        // receiver.
        bundle.putSerializable(Const.BundleExtra.SERVER_LIST,serverMap);
        return bundle;
    }
}
