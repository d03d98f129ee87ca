/* Stand-in for the Dropbox SDK's AppKeyPair, kept in stubs/: the app's key and secret, only held. */
package com.dropbox.client2.session;

/**
 * The key and secret that name the app to Dropbox; the stand-in does not check them.
 */
public class AppKeyPair {
	public final String key;
	public final String secret;

	public AppKeyPair(final String key, final String secret) {
		this.key = key;
		this.secret = secret;
	}
}
