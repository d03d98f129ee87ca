package com.renlenix.wallet.util.security;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The old algorithm, kept to read wallets written before the new one: SHA-256 of the salt (none
 * in old wallets) and the password gives the hash and the AES key, and values are encrypted with
 * AES/ECB as hex text.
 */
public class SimpleCrypto implements ICrypto {

    private static final String DIGEST = "SHA-256";
    private static final String CIPHER = "AES/ECB/PKCS5Padding";
    private static final int KEY_BYTES = 16;

    @Override
    public String generateSalt() throws CryptoException {
        byte[] salt = new byte[KEY_BYTES];
        new SecureRandom().nextBytes(salt);
        return toHex(salt);
    }

    @Override
    public String getHash(String password, String salt) throws CryptoException {
        // Old wallets have no salts, so the hash and the key differ by the purpose prefixed to
        // the digested text.
        return toHex(digest("hash", password, salt));
    }

    @Override
    public SecretKey getSecretKey(String password, String salt) throws CryptoException {
        byte[] key = Arrays.copyOf(digest("key", password, salt), KEY_BYTES);
        return new SecretKeySpec(key, "AES");
    }

    @Override
    public String encrypt(SecretKey secret, String value) throws CryptoException {
        if (value == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, secret);
            return toHex(cipher.doFinal(value.getBytes("UTF-8")));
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
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, secret);
            return new String(cipher.doFinal(fromHex(value)), "UTF-8");
        } catch (Exception e) {
            throw new CryptoException("Unable to decrypt", e);
        }
    }

    private static byte[] digest(String purpose, String password, String salt)
            throws CryptoException {
        String text = purpose + (salt == null ? "" : salt) + password;
        try {
            return MessageDigest.getInstance(DIGEST).digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new CryptoException("Unable to digest", e);
        }
    }

    private static String toHex(byte[] bytes) {
        return String.format("%0" + (bytes.length * 2) + "x", new BigInteger(1, bytes));
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
