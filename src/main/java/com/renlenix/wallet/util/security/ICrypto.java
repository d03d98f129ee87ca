/*
 * Declares salt generation, salted password hashing, deriving a SecretKey from password and salt,
 * and string encryption and decryption with that key, each able to throw CryptoException.
 */
package com.renlenix.wallet.util.security;

import javax.crypto.SecretKey;

public interface ICrypto {

    String generateSalt() throws CryptoException;

    String getHash(String password, String salt) throws CryptoException;

    SecretKey getSecretKey(String password, String salt) throws CryptoException;

    String encrypt(SecretKey secret, String value) throws CryptoException;

    String decrypt(SecretKey secret, String value) throws CryptoException;

}
