package org.jalnonor.authentication;

/**
 * Raised when no account has the given nick name.
 */
public class UserNameNotFoundException extends java.lang.Exception {

    public UserNameNotFoundException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 4410984733169872915L;

}
