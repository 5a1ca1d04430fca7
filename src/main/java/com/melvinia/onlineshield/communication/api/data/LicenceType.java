package com.melvinia.onlineshield.communication.api.data;

/**
 * Type of Licence. Some types provide a premium service.
 *
 */
public enum LicenceType {
    FREE(0),
    LIMITED(1),
    FLATRATE(2),
    PREMIUM_FLATRATE(3),
    /**
     * No licence available. This is a placeholder to denote no licence.
     */
    NO_LICENCE(-1);

    LicenceType(int status) {
        mStatus = status;
    }

    /**
     * Creates a LicenceType from a status string.
     */
    public static LicenceType fromStatus(String status) {
        // Non-numeric or null input throws NumberFormatException here.
        int index = Integer.valueOf(status);
        LicenceType type;
        switch (index) {
            case 0:
                type = FREE;
                break;
            case 1:
                type = LIMITED;
                break;
            case 2:
                type = FLATRATE;
                break;
            case 3:
                type = PREMIUM_FLATRATE;
                break;
            // Only 0 to 3 are accepted; "-1" also throws, so this method never returns NO_LICENCE.
            default:
                throw new IllegalArgumentException("Unknown licence type");
        }
        return type;
    }

    private int mStatus;
}
