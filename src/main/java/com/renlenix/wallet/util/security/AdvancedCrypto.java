/*
 * Implements ICrypto with salts, hashes, keys and per-value encryption. generateSalt makes the
 * Base64 salts; getHash and getSecretKey both run the same PBKDF2 derivation in derive, differing
 * only in whether the 32 derived bytes come back as Base64 text or as an AES key, which encrypt
 * and decrypt then use. One SecureRandom serves both salt and IV generation.
 */
package com.renlenix.wallet.util.security;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The new algorithm: the hash and the key are derived from the password and a salt with PBKDF2,
 * and every value is encrypted with AES/CBC under its own random IV, stored in front of the
 * cipher text as "iv:cipher" in Base64.
 */
public class AdvancedCrypto implements ICrypto {

    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA1";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int ITERATIONS = 1000;
    /**
     * In bits, giving a 32-byte key, which selects AES-256.
     */
    private static final int KEY_LENGTH = 256;
    /**
     * In bytes; written as Base64 a salt is 44 characters.
     */
    private static final int SALT_LENGTH = 32;
    /**
     * One AES block; 16 bytes become 24 Base64 characters.
     */
    private static final int IV_LENGTH = 16;
    /**
     * Works as a separator because standard Base64 text never contains ':'.
     */
    private static final String SEPARATOR = ":";

    private final SecureRandom random = new SecureRandom();

    @Override
    public String generateSalt() throws CryptoException {
        byte[] salt = new byte[SALT_LENGTH];
        random.nextBytes(salt);
        return toBase64(salt);
    }

    @Override
    public String getHash(String password, String salt) throws CryptoException {
        // Session passes the password salt here and the encryption salt for the key, so the
        // stored hash never equals the key.
        return toBase64(derive(password, salt).getEncoded());
    }

    @Override
    public SecretKey getSecretKey(String password, String salt) throws CryptoException {
        return new SecretKeySpec(derive(password, salt).getEncoded(), "AES");
    }

    @Override
    public String encrypt(SecretKey secret, String value) throws CryptoException {
        // Null stays null, so an unset value is stored as null rather than encrypted.
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on each call makes the same value encrypt to different text each time.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
            // For example "abc" pads to one 16-byte block, so the result is 24 + 1 + 24 = 49
            // characters.
            return toBase64(iv) + SEPARATOR + toBase64(encrypted);
        } catch (Exception e) {
            throw new CryptoException("Unable to encrypt", e);
        }
    }

    @Override
    public String decrypt(SecretKey secret, String value) throws CryptoException {
        if (value == null) {
            return null;
        }
        try {
            // Text without ':' leaves parts[1] missing; that index error is caught below and
            // reported as CryptoException, as is a padding failure.
            String[] parts = value.split(SEPARATOR);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(fromBase64(parts[0])));
            return new String(cipher.doFinal(fromBase64(parts[1])), "UTF-8");
        } catch (Exception e) {
            throw new CryptoException("Unable to decrypt", e);
        }
    }

    private SecretKey derive(String password, String salt) throws CryptoException {
        // A null salt is refused here, before any Base64 decoding, so both getHash and
        // getSecretKey fail on it.
        if (salt == null) {
            throw new CryptoException("The new algorithm needs a salt");
        }
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), fromBase64(salt), ITERATIONS,
                    KEY_LENGTH);
            return SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Unable to derive key", e);
        }
    }

    private static String toBase64(byte[] bytes) {
        // NO_WRAP keeps the text on one line, which the line-based meta text and the split on the
        // separator depend on.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] fromBase64(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
