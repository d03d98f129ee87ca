/*
 * Checked exception raised by Client when a web-service request or its XML reply fails, optionally
 * wrapping the cause.
 */
package com.renlenix.wallet.client.exceptions;

public class ClientException extends Exception {
    private static final long serialVersionUID = 1L;

    public ClientException(String message, Throwable throwable){
        super(message, throwable);
    }
    public ClientException(String message){
        super(message);
    }
    
}
