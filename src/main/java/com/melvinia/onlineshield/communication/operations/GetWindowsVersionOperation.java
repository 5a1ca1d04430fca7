/*
 * Runs GetWindowsVersion with a request id, an email address, a newsletter-subscription flag and a
 * certificate string, all taken from the request. It returns the integer that the call yields
 * under the windows-version-response key.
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
import com.melvinia.onlineshield.communication.api.GetWindowsVersion;
import com.melvinia.onlineshield.communication.api.data.ApiResponse;

public class GetWindowsVersionOperation implements RequestService.Operation {

    private final String url = "windowsversion/";

    public GetWindowsVersionOperation() {
    }

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        String requestId = request.getString(Const.BundleExtra.REQUEST_ID);
        String email = request.getString(Const.BundleExtra.EMAIL);
        String cert = request.getString(Const.BundleExtra.CERTIFICATE);
        boolean sub = request.getBoolean(Const.BundleExtra.NEWSLETTER_SUB);

        // The argument order is id, email, flag, certificate, which differs from the order the
        // values are read above; because email and certificate are both strings, swapping them
        // would still compile.
        GetWindowsVersion getWindowsVersion = new GetWindowsVersion(context, requestId,email,sub,cert);
        ApiResponse<Integer> response = getWindowsVersion.run();
        Bundle bundle = new Bundle();
        // putInt unboxes the Integer data, so a null result throws NullPointerException instead of
        // storing a default.
        bundle.putInt(Const.BundleExtra.WINDOWS_VERSION_RESPONSE,response.data);

        return bundle;
    }
}
