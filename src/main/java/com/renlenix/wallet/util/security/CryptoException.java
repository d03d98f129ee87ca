package com.renlenix.wallet.util.security;

/**
 * Checked exception for any failure to hash, derive a key, encrypt or decrypt.
 */
public class CryptoException extends Exception {
    private static final long serialVersionUID = 1L;

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
