/* Stand-in for the Dropbox SDK's AccessTokenPair, kept in stubs/: the token key and secret of a linked session. */
package com.dropbox.client2.session;

/**
 * The token key and secret a finished sign-in hands out.
 */
public class AccessTokenPair {
	public final String key;
	public final String secret;

	public AccessTokenPair(final String key, final String secret) {
		this.key = key;
		this.secret = secret;
	}
}
