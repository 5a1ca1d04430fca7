// Stand-in for DataDroid's RequestService: a Service that runs the Operation for each started
// Request on one background thread and sends its Bundle, or its error, to the request's
// ResultReceiver.
package com.foxykeep.datadroid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class RequestService extends Service {

    public interface Operation {
        Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException;
    }

    private static final String TAG = RequestService.class.getSimpleName();

    // One worker for the process, so requests finish in the order they were started.
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });

    public abstract Operation getOperationForType(int requestType);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Request request = intent.getParcelableExtra(RequestManager.EXTRA_REQUEST);
        final ResultReceiver receiver = intent.getParcelableExtra(RequestManager.EXTRA_RECEIVER);
        WORKER.execute(() -> {
            int resultCode = RequestManager.RESULT_OK;
            Bundle result = null;
            try {
                result = getOperationForType(request.getRequestType()).execute(this, request);
            } catch (ConnectionException e) {
                Log.w(TAG, e);
                resultCode = RequestManager.RESULT_CONNECTION_ERROR;
                result = new Bundle();
                result.putInt(RequestManager.RESULT_STATUS_CODE, e.getStatusCode());
            } catch (DataException | RuntimeException e) {
                Log.w(TAG, e);
                resultCode = RequestManager.RESULT_DATA_ERROR;
            } catch (CustomRequestException e) {
                Log.w(TAG, e);
                // The listener's onRequestCustomError gets a null Bundle here; DataDroid's
                // RequestService instead passes along the Bundle built by its
                // onCustomRequestException hook.
                resultCode = RequestManager.RESULT_CUSTOM_ERROR;
            }
            receiver.send(resultCode, result);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
