// Stand-in for DataDroid's RequestManager: starts the RequestService with a Request and hands the
// operation's result back to a RequestListener on the main thread. The ResultReceiver stays in this
// process, so result Bundles reach the listener as the objects the operation returned. The receiver
// posts to the main thread itself, since a host may run onReceiveResult on the sending thread.
package com.foxykeep.datadroid.requestmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.foxykeep.datadroid.service.RequestService;

public class RequestManager {

    public static final String EXTRA_REQUEST = "com.foxykeep.datadroid.extra.REQUEST";
    public static final String EXTRA_RECEIVER = "com.foxykeep.datadroid.extra.RECEIVER";
    public static final String RESULT_STATUS_CODE = "com.foxykeep.datadroid.extra.STATUS_CODE";
    public static final int RESULT_OK = 0;
    public static final int RESULT_CONNECTION_ERROR = 1;
    public static final int RESULT_DATA_ERROR = 2;
    public static final int RESULT_CUSTOM_ERROR = 3;

    public interface RequestListener {
        void onRequestFinished(Request request, Bundle resultData);

        void onRequestConnectionError(Request request, int statusCode);

        void onRequestDataError(Request request);

        void onRequestCustomError(Request request, Bundle resultData);
    }

    private final Context mContext;
    private final Class<? extends RequestService> mService;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public RequestManager(Context context, Class<? extends RequestService> service) {
        mContext = context.getApplicationContext();
        mService = service;
    }

    public void execute(final Request request, final RequestListener listener) {
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                mHandler.post(() -> deliver(request, listener, resultCode, resultData));
            }
        };
        Intent intent = new Intent(mContext, mService);
        intent.putExtra(EXTRA_REQUEST, request);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        mContext.startService(intent);
    }

    private static void deliver(Request request, RequestListener listener, int resultCode, Bundle resultData) {
        switch (resultCode) {
        case RESULT_OK:
            listener.onRequestFinished(request, resultData);
            break;
        case RESULT_CONNECTION_ERROR:
            listener.onRequestConnectionError(request, resultData.getInt(RESULT_STATUS_CODE));
            break;
        case RESULT_DATA_ERROR:
            listener.onRequestDataError(request);
            break;
        default:
            listener.onRequestCustomError(request, resultData);
        }
    }
}
