/*
 * Checked exception that HttpHelper uses to wrap unknown-host and refused-connection failures,
 * keeping them apart from timeouts.
 */
package com.google.android.gsf.login;

public class HttpHelperException extends Exception {
    private static final long serialVersionUID = 8753991112730781898L;

    public HttpHelperException() {
        super();
    }

    public HttpHelperException(Throwable throwable) {
        super(throwable);
    }

    public HttpHelperException(final String message) {
        super(message);
    }
}
