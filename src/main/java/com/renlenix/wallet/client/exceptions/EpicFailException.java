package com.renlenix.wallet.client.exceptions;

/**
 * Checked exception; both constructors pass straight through to Exception.
 */
public class EpicFailException extends Exception {
    private static final long serialVersionUID = 1L;

    public EpicFailException(String message, Throwable throwable){
        super(message, throwable);
    }
    public EpicFailException(String message){
        super(message);
    }
    
}
