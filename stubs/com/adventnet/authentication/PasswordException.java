// Stand-in for com.adventnet.authentication.PasswordException of the sign-in framework (not served
// by any registry): a password change that was refused.
package com.adventnet.authentication;

public class PasswordException extends Exception {

    private static final long serialVersionUID = 1L;

    public PasswordException(String message) {
        super(message);
    }
}
