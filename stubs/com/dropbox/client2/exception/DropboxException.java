/* Stand-in for the Dropbox SDK's DropboxException, kept in stubs/: base of every error the stand-in reports. */
package com.dropbox.client2.exception;

/**
 * Any failure of a Dropbox call.
 */
public class DropboxException extends Exception {
	public DropboxException(final String message) {
		super(message);
	}

	public DropboxException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
