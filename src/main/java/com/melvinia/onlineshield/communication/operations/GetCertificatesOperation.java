/*
 * Downloads three files into the app's private "steganossos" directory and reports where they were
 * saved: the client certificate and client key for a serial number, and a server certificate that
 * is the same for every serial. execute builds one query per file and calls getFile for each in
 * turn; getFile sends a GET to the getcert endpoint, streams the body to disk and returns the
 * absolute path. execute sets the certificateDir field and getFile reads it, so getFile must not
 * be called before execute. Any I/O failure ends the whole batch as a ConnectionException, and
 * files written before the failure stay on disk.
 */
package com.melvinia.onlineshield.communication.operations;

import android.content.Context;
import android.os.Bundle;

import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.melvinia.onlineshield.communication.Const;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GetCertificatesOperation implements RequestService.Operation {

    private final String TAG = "GET_CERTIFICATES";

    private final String ENDPOINT = "getcert/";

    /**
     * Set on each execute call from Context.getDir, which also creates the directory; it stays
     * null until then.
     */
    private File certificateDir;

    public GetCertificatesOperation() {

    }

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {

        String serial  = request.getString(Const.BundleExtra.SERIAL_NUMBER);
        Log.i(TAG, "Requesting certificates....");

        certificateDir = context.getDir("steganossos", Context.MODE_PRIVATE);

        try{
            // For serial ABC these give ?file=ABC.crt and ?file=ABC.key; the server certificate
            // query does not depend on the serial.
            String clientCertificateParams = String.format("?file=%s.crt", serial);
            String clientKeyParams         = String.format("?file=%s.key", serial);
            String serverCertificateParams = "?file=sos.crt";

            String clientCertificatePath = getFile(clientCertificateParams,Const.Files.CLIENT_CERT_NAME);
            String clientKeyPath         = getFile(clientKeyParams,Const.Files.CLIENT_KEY_NAME);
            String serverCertificatePath = getFile(serverCertificateParams,Const.Files.SERVER_CERT_NAME);

            Bundle bundle = new Bundle();
            bundle.putString(Const.BundleExtra.CLIENT_CERT_LOCATION, clientCertificatePath);
            bundle.putString(Const.BundleExtra.CLIENT_KEY_LOCATION, clientKeyPath);
            bundle.putString(Const.BundleExtra.SERVER_CERT_LOCATION, serverCertificatePath);
            return bundle;
        }
        catch (IOException e) {
            throw new ConnectionException(e);
        }
    }

    public String getFile(String params, String fileName) throws MalformedURLException, IOException {


        URL url = new URL( "https://api.shield-service.example/scripts/products/sos/" + ENDPOINT + params);


        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setDoOutput(true);

        urlConnection.connect();

        certificateDir.mkdirs();
        File file = new File(certificateDir,fileName);

        Log.i(TAG, file.getAbsolutePath());
        // the file is opened only once the server has answered, so a failure keeps the old one
        try (InputStream inputStream = urlConnection.getInputStream();
             FileOutputStream fileOutput = new FileOutputStream(file)) {

            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            // The loop ends when read returns -1 at the end of the stream, and each pass writes
            // only the bytes actually read, so a final partial buffer is not padded.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
            }
        } finally {
            urlConnection.disconnect();
        }
        return  file.getAbsolutePath();
    }


}
