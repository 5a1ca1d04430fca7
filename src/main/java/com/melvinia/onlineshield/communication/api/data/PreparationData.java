package com.melvinia.onlineshield.communication.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvinia.onlineshield.communication.ServerCountry;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A preparation response data received from the server.
 * <p>
 * In case of an error while contacting the server, the status member variable contains an error and the certificate data is left blank.
 *
 */
public class PreparationData implements Parcelable {

    public static final Parcelable.Creator<PreparationData> CREATOR = new Parcelable.Creator<PreparationData>() {
        @Override
        public PreparationData createFromParcel(Parcel source) {
            return new PreparationData(source);
        }

        @Override
        public PreparationData[] newArray(int size) {
            return new PreparationData[size];
        }
    };

    /**
     * Creates a new preparation data for a connection setup.
     */
    public PreparationData(String licence, Certificate certificate, ServerAddress serverAddress, ServerCountry requestedCountry) {
        // A data response always has status SUCCESS and an empty message.
        mLicence = licence;
        mCertificate = certificate;
        mAddress = serverAddress;
        mRequestedCountry = requestedCountry;

        mStatus = Status.SUCCESS;
        mMessage = "";
    }

    /**
     * Creates an error response.
     */
    public PreparationData(Status error, String message) {
        // An error response has every data field null, so callers must check getStatus() before
        // using the getters.
        mLicence = null;
        mCertificate = null;
        mAddress = null;
        mRequestedCountry = null;
        mStatus = error;
        mMessage = message;
    }

    /**
     * Deserialising constructor for Parcel.
     */
    private PreparationData(Parcel source) {
        mLicence = null;
        mCertificate = null;
        mAddress = null;
        mRequestedCountry = null;
        mStatus = Status.SUCCESS;
        mMessage = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Returns the licence.
     */
    public String getLicence() {
        return mLicence;
    }

    /**
     * Returns the client certificate.
     */
    public Certificate getCertificate() {
        return mCertificate;
    }

    /**
     * Returns the server address.
     */
    public ServerAddress getServerAddress() {
        return mAddress;
    }

    /**
     * Returns the server country which the connection should use.
     */
    public ServerCountry getRequestedServerCountry() {
        return mRequestedCountry;
    }

    public Status getStatus() {
        return mStatus;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public boolean equals(Object o) {
        // All six fields are compared by reflection, so two error responses are equal only if both
        // status and message match.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    private final String mLicence;

    private final Certificate mCertificate;

    private final ServerAddress mAddress;

    private final ServerCountry mRequestedCountry;

    private final Status mStatus;

    private final String mMessage;

    /**
     * SUCCESS marks a data response; every other value names why preparation failed, the same
     * values PreparationException reports.
     */
    public enum Status {
        SUCCESS,
        NETWORK_ERROR,
        INVALID_LICENCE,
        NO_QUOTA_LEFT
    }

}
