package com.garleto.daka0401.utils;

/**
 * A failure whose message is meant to be shown to the user as is.
 */
public class ToastException extends Exception {

    public ToastException(String message) {
        super(message);
    }
}
