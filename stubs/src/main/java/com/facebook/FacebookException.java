/*
 * Stand-in for the Facebook SDK (com.facebook), which can't be had here.
 * The error that Facebook reports to a FacebookCallback.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
