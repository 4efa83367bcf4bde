package org.jalnonor.authentication;

/**
 * Raised when the password is right but the account's activeStatus is not 1.
 */
public class UserLockedException extends java.lang.Exception {

    public UserLockedException(String message) {
        super(message);
    }

    private static final long serialVersionUID = -3087516645910432237L;

}
