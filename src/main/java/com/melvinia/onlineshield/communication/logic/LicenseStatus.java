/*
 * Holds the licence and traffic figures for one billing period, either parsed from a
 * semicolon-separated server reply or restored from a Parcel, and turns its second-based
 * timestamps and numeric licence type into display strings. The Parcel constructor and
 * writeToParcel must keep the same field order, because a Parcel is read back positionally.
 */
package com.melvinia.onlineshield.communication.logic;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvinia.onlineshield.R;

import java.text.DateFormat;
import java.util.Date;

public class LicenseStatus implements Parcelable {

    private int allowedTraffic;
    private int usedTraffic;
    /**
     * Unix timestamp in seconds.
     */
    private long startOfBillingPeriod;
    /**
     * Unix timestamp in seconds.
     */
    private long endOfBillingPeriod;
    private int licenseType;
    /**
     * Unix timestamp in seconds.
     */
    private long endOfPremiumPeriod;

    @Override
    public String toString() {
        return "LicenseStatus{" +
                "allowedTraffic=" + allowedTraffic +
                ", usedTraffic=" + usedTraffic +
                ", startOfBillingPeriod=" + startOfBillingPeriod +
                ", endOfBillingPeriod=" + endOfBillingPeriod +
                ", licenseType=" + licenseType +
                ", endOfPremiumPeriod=" + endOfPremiumPeriod + "}";
    }

    public int getAllowedTraffic() {
        return allowedTraffic;
    }

    public int getUsedTraffic() {
        return usedTraffic;
    }

    public String getStartOfBillingPeriod() {
        return getDate(startOfBillingPeriod);
    }

    public String getEndOfBillingPeriod() {
        return getDate(endOfBillingPeriod);
    }

    public String getLicenseType(Resources r) {
        String[] arr = r.getStringArray(R.array.license_types);
        // licenseType is used directly as the array index, so it must lie between 0 and the array
        // length minus one, or the lookup throws.
        return arr[licenseType];
    }

    public String getEndOfPremiumPeriod() {
        return getDate(endOfPremiumPeriod);
    }

    private String getDate(long seconds) {
        // Seconds are multiplied by 1000 into milliseconds as a long, so there is no int overflow;
        // for example, 86400 becomes 86400000 ms, which is one day after the epoch, formatted in
        // the default locale.
        return DateFormat.getDateInstance().format(new Date(1000 * seconds));
    }

    public LicenseStatus(String serverResponse) {
        // Expects six fields in the order allowed, used, start, end, type and premium end, for
        // example "100;20;0;86400;1;0". Fewer parts throw ArrayIndexOutOfBoundsException, and
        // non-numeric parts throw NumberFormatException.
        String[] split = serverResponse.split(";");
        allowedTraffic = Integer.parseInt(split[0]);
        usedTraffic = Integer.parseInt(split[1]);
        startOfBillingPeriod = Long.parseLong(split[2]);
        endOfBillingPeriod = Long.parseLong(split[3]);
        licenseType = Integer.parseInt(split[4]);
        endOfPremiumPeriod = Long.parseLong(split[5]);
    }

    public LicenseStatus(Parcel in) {
        // This read order must mirror writeToParcel exactly.
        allowedTraffic = in.readInt();
        usedTraffic = in.readInt();
        startOfBillingPeriod = in.readLong();
        endOfBillingPeriod = in.readLong();
        licenseType = in.readInt();
        endOfPremiumPeriod = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each int or long write here is matched one for one by the Parcel constructor.
        dest.writeInt(allowedTraffic);
        dest.writeInt(usedTraffic);
        dest.writeLong(startOfBillingPeriod);
        dest.writeLong(endOfBillingPeriod);
        dest.writeInt(licenseType);
        dest.writeLong(endOfPremiumPeriod);
    }

    public static final Parcelable.Creator<LicenseStatus> CREATOR = new Parcelable.Creator<LicenseStatus>() {

        @Override
        public LicenseStatus createFromParcel(final Parcel source) {
            return new LicenseStatus(source);
        }

        @Override
        public LicenseStatus[] newArray(final int size) {
            return new LicenseStatus[size];
        }

    };
}
