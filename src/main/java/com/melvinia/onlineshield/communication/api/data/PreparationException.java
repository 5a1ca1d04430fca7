package com.melvinia.onlineshield.communication.api.data;

/**
 * Exception thrown on errors in the preparation phase.
 * <p>
 * The exception has a {@link com.melvinia.onlineshield.communication.api.data.PreparationData.Status} field which tells the cause of the
 * error.
 *
 */
public class PreparationException extends Exception {
    private final PreparationData.Status mStatus;

    /**
     * Creates a new exception for an error of given type and an additional message.
     */
    public PreparationException(PreparationData.Status status, String message) {
        // The status is kept apart from the message so callers can branch on the error type
        // without parsing text.
        super(message);
        this.mStatus = status;
    }

    /**
     * Creates a new exception for an error of given type.
     */
    public PreparationException(PreparationData.Status status) {
        // No message goes to the super constructor, so getMessage() returns null; the status alone
        // tells the cause.
        this.mStatus = status;
    }

    /**
     * Returns the status which contains the error type.
     */
    public PreparationData.Status getStatus() {
        return mStatus;
    }
}
