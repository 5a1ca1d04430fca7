package com.melvinia.onlineshield.communication.api;

import android.content.Context;
import android.net.Uri;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.melvinia.onlineshield.communication.api.data.ApiResponse;

import java.util.HashMap;

/**
 * Abstract class for api calls made to the backend
 * Derived class implementation must take care of:
 *  getResponse to parse the answer into proper structure (ApiResponse<T>)
 *  getParameters to return all required GET parameters
 *  getPath to return derived class specific endpoint path, different for every API request
 *
 *  BaseApi has a public run() method that performs the _blocking_ API request on the calling thread.
 */
public abstract class BaseApi<T> {
    public static final String API_BASE_URL = "https://www.vpn-provider.example/scripts/products/sos/";
    private Context mContext;

    public BaseApi(Context context) {
        this.mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public HashMap<String, String> getParameters() {
        return new HashMap<String, String>();
    }

    /**
     * The path is appended as already encoded, so getPath must return URL-safe text. A trailing
     * slash in the path is kept.
     */
    public String getRequestUrl() {
        Uri.Builder uriBuilder = Uri.parse(API_BASE_URL).buildUpon();
        uriBuilder.appendEncodedPath(getPath());
        return uriBuilder.build().toString();
    }

    abstract public String getPath();

    /**
     * This call blocks, so run it off the main thread. A ConnectionException becomes a response
     * carrying its status code instead of being thrown; exceptions from getResponse are not
     * caught.
     */
    public ApiResponse<T> run() {
        ApiResponse<T> response;
        try {
            String body = runNetworkRequest(getParameters(), getRequestUrl());
            response = getResponse(body);
        } catch (ConnectionException e){
            response = new ApiResponse<T>(e.getStatusCode());
        }
        return response;
    }

    abstract public ApiResponse<T> getResponse(String body);

    /**
     * Parameters go out as a GET query with SSL validation on. The raw body is returned unparsed.
     */
    protected String runNetworkRequest(HashMap<String, String> parameters, String url) throws ConnectionException{
        NetworkConnection networkConnection = new NetworkConnection(getContext(), url);
        networkConnection.setMethod(NetworkConnection.Method.GET);
        networkConnection.setParameters(parameters);
        networkConnection.setSslValidationEnabled(true);

        NetworkConnection.ConnectionResult result = networkConnection.execute();
        return result.body;
    }
}
