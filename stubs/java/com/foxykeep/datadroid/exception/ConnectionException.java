// Stand-in for DataDroid's ConnectionException: a failed network request, with the HTTP status
// code when the server answered (-1 otherwise).
package com.foxykeep.datadroid.exception;

public class ConnectionException extends Exception {

    private final int mStatusCode;

    public ConnectionException(String message) {
        this(message, -1);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
        mStatusCode = -1;
    }

    public ConnectionException(String message, int statusCode) {
        super(message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
