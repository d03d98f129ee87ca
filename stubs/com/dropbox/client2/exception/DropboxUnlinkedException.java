/* Stand-in for the Dropbox SDK's DropboxUnlinkedException, kept in stubs/: the session has no valid token pair. */
package com.dropbox.client2.exception;

/**
 * Thrown when the session is not linked or its token pair is not one the server issued.
 */
public class DropboxUnlinkedException extends DropboxException {
	public DropboxUnlinkedException(final String message) {
		super(message);
	}
}
