package com.sydadex.fastfield.gatekeeper;

/**
 * A failed server call: the HTTP status (or one of LibraryUtils' AUTHENTICATE_* codes) and the
 * error text. Wrapping another GatekeeperException keeps its status.
 */
public class GatekeeperException extends Exception {

    private int statusCode;

    public GatekeeperException(String message) {
        super(message);
    }

    public GatekeeperException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public GatekeeperException(Exception cause) {
        super(cause.getMessage(), cause);
        if (cause instanceof GatekeeperException) {
            statusCode = ((GatekeeperException) cause).getStatusCode();
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
