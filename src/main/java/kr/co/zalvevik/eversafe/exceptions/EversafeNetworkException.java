package kr.co.zalvevik.eversafe.exceptions;

/**
 * A failed step of an EversafeHttpClient request. The error code names the step (10 method,
 * 20 connect, 30 send, 40 response meta data, 50 body, 90 unexpected) and is kept below any HTTP
 * status.
 */
public class EversafeNetworkException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public EversafeNetworkException(final String msg, final Throwable cause, final int code) {
        super(msg, cause);
        this.errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
