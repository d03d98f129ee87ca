/* Stand-in for the Dropbox SDK's DropboxServerException, kept in stubs/: an error answer with an HTTP-like code. */
package com.dropbox.client2.exception;

/**
 * An error answer of the server; error holds its code, such as 404 for a missing path.
 */
public class DropboxServerException extends DropboxException {
	public static final int _404_NOT_FOUND = 404;

	/** The code of the answer. */
	public int error;

	public DropboxServerException(final int error, final String message) {
		super(error + " " + message);
		this.error = error;
	}
}
