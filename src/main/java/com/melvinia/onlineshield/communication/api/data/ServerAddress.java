package com.melvinia.onlineshield.communication.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvinia.onlineshield.communication.ServerCountry;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Data object containing a server address which the client can use to reach the shield service.
 * <p>
 * The server address used includes among others the address itself and the port the server is listening on.
 * <p>
 * An ServerAddress object is a parcelable and immutable.
 *
 */
public class ServerAddress implements Parcelable {

    public static final Parcelable.Creator<ServerAddress> CREATOR = new Parcelable.Creator<ServerAddress>() {
        @Override
        public ServerAddress createFromParcel(Parcel source) {
            return new ServerAddress(source);
        }

        @Override
        public ServerAddress[] newArray(int size) {
            return new ServerAddress[size];
        }
    };

    /**
     * Address of the server. Unit: IP or domain name.
     */
    public final String address;
    /**
     * Port the server is listening on.
     */
    public final String port;
    /**
     * Country where the server is located.
     */
    public final ServerCountry country;
    /**
     * Cipher the server demands used for an encrypted connection to it.
     */
    public final String cipher;


    /**
     * Creates a new server address
     */
    public ServerAddress(String serverAddress, String port, ServerCountry country, String cipher) {
        this.address = serverAddress;
        // The port is kept as the string received; it is neither parsed nor range-checked here.
        this.port = port;
        this.country = country;
        this.cipher = cipher;
    }

    /**
     * Constructor for Parcel.
     */
    public ServerAddress(Parcel in) {
        // Reads in the same order writeToParcel writes: address, port, country code, cipher.
        address = in.readString();
        port = in.readString();
        // The country travels as its code string and is rebuilt with ServerCountry.fromCode, so
        // getCode and fromCode must map back to each other.
        country = ServerCountry.fromCode(in.readString());
        cipher = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(port);
        // country must not be null here, or writing the parcel throws NullPointerException;
        // toString needs it non-null too.
        dest.writeString(country.getCode());
        dest.writeString(cipher);
    }

    @Override
    public String toString() {
        return "ServerAddress{"
                + "address='" + address + '\''
                + ", port='" + port + '\''
                + ", country='" + country.toString() + '\''
                + ", cipher='" + cipher + '\''
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

}
