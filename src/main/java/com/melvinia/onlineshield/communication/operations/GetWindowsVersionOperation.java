package com.melvinia.onlineshield.communication.operations;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.melvinia.onlineshield.communication.api.GetWindowsVersion;
import com.melvinia.onlineshield.communication.api.data.ApiResponse;

public class GetWindowsVersionOperation implements RequestService.Operation {

    private final String url = "windowsversion/";

    public GetWindowsVersionOperation() {
    }

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        String serial = request.getString("com.sos.request.id");
        String email = request.getString("com.sos.email");
        String cert = request.getString("com.sos.cert");
        boolean sub = request.getBoolean("com.sos.news.sub");

        GetWindowsVersion getServer = new GetWindowsVersion(context, serial,email,sub,cert);
        ApiResponse<Integer> response = getServer.run();
        Bundle bundle = new Bundle();
        bundle.putInt("com.sos.win.ver.resp",response.data);

        return bundle;
    }
}
