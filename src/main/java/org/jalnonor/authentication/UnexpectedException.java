package org.jalnonor.authentication;

/**
 * Raised when a directory search fails after a successful bind.
 */
public class UnexpectedException extends java.lang.Exception {

    public UnexpectedException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 6152309713834711290L;

}
