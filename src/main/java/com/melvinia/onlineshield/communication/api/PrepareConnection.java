/*
 * Runs the request chain needed before connecting: fetch a licence for the id, create and download
 * its certificate, look up a server for the chosen country and query licence status. Each step's
 * output feeds the next, and the first failed response stops the chain with a
 * PreparationException.
 */
package com.melvinia.onlineshield.communication.api;

import android.content.Context;

import com.melvinia.onlineshield.communication.ServerCountry;
import com.melvinia.onlineshield.communication.api.data.ApiResponse;
import com.melvinia.onlineshield.communication.api.data.Certificate;
import com.melvinia.onlineshield.communication.api.data.LicenceStatus;
import com.melvinia.onlineshield.communication.api.data.PreparationData;
import com.melvinia.onlineshield.communication.api.data.PreparationException;
import com.melvinia.onlineshield.communication.api.data.ServerAddress;

/**
 *Runs the blocking sequence of requests required before a connection can be made
**/
public class PrepareConnection {

    /**
     * Licence id; used for the first request and for the status query, while the other requests
     * use the licence string fetched from it.
     */
    private final String mId;
    private final Context mContext;
    private final ServerCountry mCountry;

    public PrepareConnection(Context context, String licenseId, ServerCountry country) {
        this.mId = licenseId;
        this.mContext = context;
        this.mCountry = country;
    }

    public PreparationData run() throws PreparationException {
        // The body returned here, with line breaks removed, becomes the serial for every later
        // certificate and server request.
        GetLicence getLicence = new GetLicence(mContext, mId);
        ApiResponse<String> licenceResp = getLicence.run();
        if (licenceResp.failed()) {
            throw new PreparationException(PreparationData.Status.NETWORK_ERROR);
        }
        String licence = licenceResp.data;

        // Creation must come before GetCertificate, which downloads the files for this serial.
        CreateCertificate createCertificate = new CreateCertificate(mContext, licence);
        ApiResponse<Boolean> createResp = createCertificate.run();
        if (createResp.failed()) {
            throw new PreparationException(PreparationData.Status.NETWORK_ERROR);
        }
        // A reply not starting with "1" yields FALSE and is reported as an invalid licence, not a
        // network error.
        if (createResp.data == Boolean.FALSE) {
            throw new PreparationException(PreparationData.Status.INVALID_LICENCE);
        }

        GetCertificate getCertificate = new GetCertificate(mContext, licence);
        ApiResponse<Certificate> getCertificateResp = getCertificate.run();
        if (getCertificateResp.failed()) {
            throw new PreparationException(PreparationData.Status.NETWORK_ERROR);
        }
        Certificate certificate = getCertificateResp.data;

        GetServerAddress getServerAddress = new GetServerAddress(mContext, licence, mCountry);
        ApiResponse<ServerAddress> getServerAddressResp = getServerAddress.run();
        if (getServerAddressResp.failed()) {
            throw new PreparationException(PreparationData.Status.NETWORK_ERROR);
        }
        ServerAddress serverAddress = getServerAddressResp.data;

        // This query uses the original id, not the fetched licence; a failure here still aborts
        // with NETWORK_ERROR.
        GetLicenceStatus getLicenceStatus = new GetLicenceStatus(mContext, mId);
        ApiResponse<LicenceStatus> getLicenceStatusResp = getLicenceStatus.run();
        if (getLicenceStatusResp.failed()) {
            throw new PreparationException(PreparationData.Status.NETWORK_ERROR);
        }
        LicenceStatus data = getLicenceStatusResp.data;

        // The result holds the licence string, the certificate files, the server address and the
        // requested country.
        return new PreparationData(licence, certificate, serverAddress, mCountry);
    }

}
