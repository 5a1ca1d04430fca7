package com.melvinia.onlineshield.communication.api.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Information on the licence and the available traffic.
 * <p>
 * A licence status object is parcelable and immutable.
 * <p>
 * All times stored in the objects are unix timestamp in seconds.
 *
 */

public class LicenceStatus implements Parcelable {

    /**
     * Creator of parcel objects.
     */
    public static final Parcelable.Creator<LicenceStatus> CREATOR = new Parcelable.Creator<LicenceStatus>() {

        @Override
        public LicenceStatus createFromParcel(final Parcel source) {
            return new LicenceStatus(source);
        }

        @Override
        public LicenceStatus[] newArray(final int size) {
            return new LicenceStatus[size];
        }
    };

    /**
     * Allowed traffic for the licence.
     */
    public final int quota;

    /**
     * Used traffic up to this point in billing period.
     */
    public final int used;

    /**
     * Start of the current billing period. Unix timestamp in seconds.
     *
     */
    public final long startDate;

    /**
     * End of the current billing period. Unix timestamp in seconds.
     *
     */

    public final long endDate;
    /**
     * Type of licence.
     */
    public final LicenceType type;

    /**
     * End date of the premium service. Unix timestamp in seconds.
     *
     */
    public final long endPremium;

    /**
     * Checksum of the licence status.
     */
    public final String checksum;

    /**
     * Empty licence used as placeholder for no licence at all.
     */
    public LicenceStatus() {
        // Every time here is zero, which getDate shows as the start of the epoch, so check type
        // for NO_LICENCE before showing dates.
        quota = 0;
        used = 0;
        startDate = 0;
        endDate = 0;
        type = LicenceType.NO_LICENCE;
        endPremium = 0;
        checksum = "";
    }

    /**
     * Creates a new licence status.
     */
    public LicenceStatus(final int allowedTraffic, final int usedTraffic, final long startOfBillingPeriod, final long endOfBillingPeriod,
                         final LicenceType licenceType, final long endOfPremiumPeriod, final String checksum) {
        quota = allowedTraffic;
        used = usedTraffic;

        startDate = startOfBillingPeriod;
        endDate = endOfBillingPeriod;
        type = licenceType;
        endPremium = endOfPremiumPeriod;
        this.checksum = checksum;
    }

    /**
     * Parcel constructor.
     */
    private LicenceStatus(Parcel source) {
        // Fields must be read in exactly the order writeToParcel writes them; adding or reordering
        // a field means changing both methods together.
        quota = source.readInt();
        used = source.readInt();
        startDate = source.readLong();
        endDate = source.readLong();
        type = (LicenceType) source.readSerializable();
        endPremium = source.readLong();
        checksum = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(quota);
        dest.writeInt(used);
        dest.writeLong(startDate);
        dest.writeLong(endDate);
        dest.writeSerializable(type);
        dest.writeLong(endPremium);
        dest.writeString(checksum);
    }

    public int getAllowedTraffic() {
        return quota;
    }

    public int getUsedTraffic() {
        return used;
    }

    public String getStartOfBillingPeriod(Context context) {
        return getDate(startDate, context);
    }

    public String getEndOfBillingPeriod(Context context) {
        return getDate(endDate, context);
    }

    public String getEndOfPremiumPeriod(Context context) {
        return getDate(endPremium, context);
    }

    /**
     * The parameter holds seconds.
     */
    private String getDate(long seconds, Context context) {
        DateFormat df = android.text.format.DateFormat.getDateFormat(context);
        // Date expects milliseconds, so seconds are multiplied by 1000 in long arithmetic, e.g.
        // 1,500,000,000 s becomes 1,500,000,000,000 ms. The format follows the date settings of
        // the given context.
        return df.format(new Date(1000 * seconds));
    }

    @Override
    public boolean equals(Object o) {
        // Every field is compared by reflection, including checksum, so two statuses that differ
        // only in checksum are not equal.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
