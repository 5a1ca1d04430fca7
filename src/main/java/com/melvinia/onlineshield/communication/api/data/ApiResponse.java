package com.melvinia.onlineshield.communication.api.data;

import java.net.HttpURLConnection;

/**
 * Response data of the shield API. On error, it contains no data but only some error code.
 *
 * @param <T> Type of received data.
 */
public class ApiResponse<T> {

    /**
     * HTTP status of the reply; HttpURLConnection.HTTP_OK (200) is the only code that can count as
     * success.
     */
    public final int httpCode;

    /**
     * Received data.
     * <p>
     * Valid if {@link #isSuccessful()} returns true.
     */
    public final T data;

    /**
     * Error message of a received error response.
     * <p>
     * Contains an empty string if {@link #isSuccessful()} returns true.
     */
    public final String errorMessage;

    /**
     * All three values are stored as given, so a non-200 code with data still counts as failed.
     */
    public ApiResponse(T data, int httpCode, String errorMessage) {
        this.httpCode = httpCode;
        this.data = data;
        this.errorMessage = errorMessage;
    }

    /**
     * Creates an response containing some data which was successfully received.
     *
     * @param data received data
     */
    public ApiResponse(T data) {
        this.httpCode = HttpURLConnection.HTTP_OK;
        this.data = data;
        errorMessage = "";
    }

    /**
     * Create a response to an error.
     *
     * @param httpCode code of the HTTP response
     */
    public ApiResponse(int httpCode) {
        // Error responses carry no data, so isSuccessful() is always false here, and the message
        // is left empty as well.
        this.httpCode = httpCode;
        data = null;
        errorMessage = "";
    }

    /**
     * Checks if a valid response was received from the server.
     *
     * @return True if everything went ok.
     */
    public boolean isSuccessful() {
        // Both conditions are needed: a 200 response whose data is null counts as a failure.
        return httpCode == HttpURLConnection.HTTP_OK && data != null;
    }

    /**
     * Checks if an error occurred in the communication with the server.
     *
     * @return True if an error occurred.
     */
    public boolean failed() {
        return !isSuccessful();
    }

    @Override
    public String toString() {
        return "ApiResponse{"
                + "httpCode=" + httpCode
                + ", data=" + data
                + ", errorMessage=" + errorMessage
                + '}';
    }
}
