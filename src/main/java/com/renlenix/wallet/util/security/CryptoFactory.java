/*
 * Returns a new ICrypto on each call: true yields AdvancedCrypto, false yields SimpleCrypto.
 */
package com.renlenix.wallet.util.security;

public class CryptoFactory {
    public static ICrypto getInstance(boolean useNewAlgorithm) {
        if (useNewAlgorithm) {
            return new AdvancedCrypto();
        } else {
            return new SimpleCrypto();
        }
    }
}
