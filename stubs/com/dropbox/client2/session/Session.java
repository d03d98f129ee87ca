/* Stand-in for the Dropbox SDK's Session, kept in stubs/: what DropboxAPI needs to know of a session. */
package com.dropbox.client2.session;

/**
 * A session with Dropbox; DropboxAPI checks its token pair before every call.
 */
public interface Session {
	/** What part of the account the app may reach; the stand-in treats both alike. */
	enum AccessType { DROPBOX, APP_FOLDER }

	/**
	 * True when a token pair is set.
	 */
	boolean isLinked();

	/**
	 * The token pair, or null when not linked.
	 */
	AccessTokenPair getAccessTokenPair();
}
