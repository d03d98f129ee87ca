/* Stand-in for the Dropbox SDK's AndroidAuthSession, kept in stubs/: a session whose sign-in completes at once. */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

/**
 * Sign-in is not rebuilt: startAuthentication counts as a completed sign-in, and
 * finishAuthentication links the session with a new token pair that the stand-in server records
 * as issued.
 */
public class AndroidAuthSession implements Session {
	private AccessTokenPair tokens;
	private boolean authenticated = false;

	public AndroidAuthSession(final AppKeyPair appKeys, final Session.AccessType type) {
	}

	public void setAccessTokenPair(final AccessTokenPair tokens) {
		this.tokens = tokens;
	}

	@Override
	public AccessTokenPair getAccessTokenPair() {
		return tokens;
	}

	@Override
	public boolean isLinked() {
		return tokens != null;
	}

	/**
	 * Drops the local token pair only; the server still knows it.
	 */
	public void unlink() {
		tokens = null;
	}

	/**
	 * Counts as a sign-in the user completed; context may be null.
	 */
	public void startAuthentication(final Context context) {
		authenticated = true;
	}

	/**
	 * True from startAuthentication until finishAuthentication.
	 */
	public boolean authenticationSuccessful() {
		return authenticated;
	}

	/**
	 * Links the session with a new token pair and records it as issued.
	 * 
	 * @throws IllegalStateException if no sign-in was started or the pair cannot be recorded
	 */
	public void finishAuthentication() throws IllegalStateException {
		if (!authenticated) {
			throw new IllegalStateException("No authentication was started");
		}
		final AccessTokenPair issued = new AccessTokenPair(random(), random());
		try {
			DropboxAPI.issue(issued);
		} catch (final Exception e) {
			throw new IllegalStateException("Cannot record the token pair", e);
		}
		authenticated = false;
		tokens = issued;
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
